/*
 * Holds a cache size, directory and DSN string, which Client.create reads when opening the disk
 * cache.
 */
package com.qiniu.cdnr;

public class CacheConfig {

    long cacheSize;
    String DSN;
    String dir;

    public CacheConfig(long cacheSize, String dir, String DSN) {
        this.cacheSize = cacheSize;
        this.dir = dir;
        this.DSN = DSN;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public String getDSN() {
        return DSN;
    }

    public String getDir() {
        return dir;
    }
}
