/*
 * Holds a Content-Range header's start offset, range length and total file size.
 */
package com.qiniu.cdnr;

class HttpContentRange {
    long start;
    long rangeSize;
    long fsize;

    HttpContentRange(long start, long rangeSize, long fsize) {
        this.start = start;
        this.rangeSize = rangeSize;
        this.fsize = fsize;
    }
}
