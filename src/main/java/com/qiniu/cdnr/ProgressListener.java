/*
 * Receives a task's downloaded and total sizes, and its completion.
 */
package com.qiniu.cdnr;

public interface ProgressListener {
    void onProgress(Task task, long downloadedSize, long fileSize);

    void onDone(Task task);
}
