/*
 * Configures one download of a URL through a Client: setters for priority, Wi-Fi requirement and
 * progress listener return this, so they chain before start. start asks the client to create a
 * FileTask for this task and then opens a File for it; a second call logs an error and returns
 * null. Until start, done reports false and progress reports an unknown size.
 */
package com.qiniu.cdnr;

import androidx.annotation.Nullable;

public class Task {
    Client client;
    FileTask fileTask;
    int priority;
    long expiry;
    String url;
    boolean wifi;
    private ProgressListener listener;

    Task(Client client, String url, long expiry) {
        this.client = client;
        this.url = url;
        this.expiry = expiry;
    }

    /**
     * @param priority The priority of the task (default is 0)
     */
    public Task setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public Task setWifiRequired(boolean required) {
        this.wifi = required;
        return this;
    }

    public Task setParallel(int n) {
        return this;
    }

    public Task setProgressListener(ProgressListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Delegates to the FileTask once started; before start the task is never done.
     */
    public boolean done() {
        if (this.fileTask != null) {
            return this.fileTask.done();
        }
        return false;
    }

    /**
     * Get task progress
     *
     * @return the progress of the task
     */
    public Progress progress() {
        if (this.fileTask != null) {
            return this.fileTask.progress();
        }
        // unknown fsize
        return new Progress(0, -1);
    }

    public @Nullable File start() {
        if (this.fileTask != null) {
            Logger.e("task already started");
            return null;
        }
        this.fileTask = this.client.startTask(this);
        return File.openFile(this);
    }

    ProgressListener getProgressListener() {
        return this.listener;
    }
}
