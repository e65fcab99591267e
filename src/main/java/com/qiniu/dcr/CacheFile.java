/*
 * Wraps one RandomAccessFile opened read-write on a path, so positioned reads and writes can come
 * from several threads. Every instance method is synchronized, so a seek and the read or write
 * after it happen as one step.
 */
package com.qiniu.dcr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CacheFile {
   private String path ;

    private RandomAccessFile randomAccessFile;

    private CacheFile(File file) throws FileNotFoundException {
        // Mode "rw" creates the file if it is missing; FileNotFoundException is thrown when the
        // file cannot be opened or created.
        randomAccessFile = new RandomAccessFile(file, "rw");
        path = file.getAbsolutePath();
    }

    public String getName() {
        return path;
    }

    public synchronized static CacheFile openFile(String path) throws FileNotFoundException {
        File file = new File(path);
        return new CacheFile(file);
    }

    public synchronized int readAt(byte[] b, long off, int len) throws IOException {
        // Seeks only when the pointer is not already at off, so sequential calls skip the seek;
        // returns the number of bytes placed into b from index 0, or -1 at end of file.
        if (randomAccessFile.getFilePointer() != off) {
            randomAccessFile.seek(off);
        }
        return randomAccessFile.read(b, 0, len);
    }

    public synchronized void writeAt(byte[] b, long off, int len) throws IOException {
        if (randomAccessFile.getFilePointer() != off) {
            randomAccessFile.seek(off);
        }
        randomAccessFile.write(b, 0, len);
    }

    public synchronized void close() throws IOException {
        randomAccessFile.close();
    }

    public synchronized void truncate(long fsize) throws IOException {
        // Cuts the file to fsize bytes when it is longer; a shorter file is not extended.
        randomAccessFile.getChannel().truncate(fsize);
    }
}
