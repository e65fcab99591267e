package com.qiniu.cdnr;

public class Progress {
    private long fsize;
    private long downloadedSize;

    Progress(long progress, long fsize) {
        this.downloadedSize = progress;
        this.fsize = fsize;
    }

    public long getFileSize() {
        return fsize;
    }

    /**
     * @return the size of part of a file that has been downloaded.
     */
    public long getDownloadedSize() {
        return downloadedSize;
    }

    /**
     * @return the downloaded size relative to the file size, or -1 if it is unknown
     */
    public float getProgress() {
        // An fsize of 0 is complete and reports 1. A negative fsize means unknown: the result is 0
        // before any bytes arrive and -1 after. Otherwise it is a fraction, so 250 of 1000 gives 0.25.
        if (this.fsize <= 0) {
            if (fsize == 0) {
                return 1;
            } else {
                return downloadedSize == 0 ? 0 : -1;
            }
        }
        return (float) downloadedSize / fsize;
    }
}
