/*
 * Read handle on a FileTask download. Each read first asks the task to make the needed byte range
 * available, then copies from it. read moves a position that seek sets, while readAt leaves it
 * alone. close closes the file only if opening succeeded, then cancels this handle's Task.
 */
package com.qiniu.cdnr;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.IOException;

public class File {

    public enum Whence {
        SeekStart, SeekCurrent, SeekEnd
    }

    private FileTask impl;
    private Task task;
    private long position;
    private boolean opened;
    private long proxy;

    // 基于 Task 打开文件
    static File openFile(Task task) {
        return new File(task.fileTask, task);
    }

    /**
     * 构造函数, 打开 fileTask 对应的文件
     */
    private File(FileTask fileTask, Task task) {
        this.impl = fileTask;
        this.task = task;
        // Records whether openFile succeeded, so close calls closeFile only in that case.
        this.opened = fileTask.openFile();
    }

    // setBufSize 目前不生效
    public File setBufSize(int bufSize) {
        return this;
    }

    public Client getClient() {
        return impl.getClient();
    }

    /**
     * 等待下载完成
     */
    public String waitDone() {
        return impl.waitDone();
    }

    //readAt
    public int readAt(byte[] b, long off) throws IOException {
        // require range first
        boolean ok = impl.requireRange(off, b.length);
        if (!ok) {
            throw new IOException("ReadAt : require range error");
        }
        // Requires exactly the buffer's length at off; position is neither read nor moved.
        return impl.readAt(b, off);
    }


    public int read(byte[] b) throws IOException {
        long off = position;
        // Requires the whole block holding position, not b.length: position 300000 requires bytes
        // 262144 to 524287.
        boolean ok = impl.requireRange(Block.blockBase(off), Block.BLOCK_SIZE);
        if (!ok) {
            throw new IOException("Read : require range error");
        }

        int left = Block.blockLeft(off);
        // Stops at the block end so a read never passes the required range: position 300000 with a
        // 1 MiB buffer reads at most 224288 bytes.
        int length = Math.min(b.length, left);
        int n = impl.readAt(b, off, length);
        // Only a positive count moves position.
        if (n > 0) {
            position += n;
        }
        return n;
    }

    public long seek(long offset, Whence whence) throws IOException {
        long base;
        switch (whence) {
            case SeekStart:
                base = offset;
                break;
            case SeekCurrent:
                base = this.position + offset;
                break;
            case SeekEnd:
                // Only zero or negative offsets are allowed: fsize 1000 with offset -10 gives 990,
                // and a negative fsize from requireFsize throws.
                if (offset > 0) {
                    throw new IOException("Seek: invalid offset");
                }
                long fsize = impl.requireFsize();
                if (fsize < 0) {
                    throw new IOException("Seek: file size error");
                }
                base = fsize + offset;
                if (base < 0) {
                    throw new IOException("Seek: invalid offset");
                }
                // Returns before validPos, so offset 0 here lands on fsize itself.
                this.position = base;
                return base;
            default:
                throw new IOException("Seek: invalid whence");
        }

        // Start and current targets must pass validPos: SeekCurrent from 100 with offset -5 checks
        // 95.
        if (!impl.validPos(base)) {
            throw new IOException("Seek: invalid position");
        }

        this.position = base;
        return base;

    }

    // close
    public void close() throws IOException {
        if (opened) {
            impl.closeFile();
        }
        // Runs even when opening failed.
        impl.cancelTask(task);
    }

    // set proxy
    void setProxy(long proxy) {
        this.proxy = proxy;
    }

    // getProxy
    long getProxy() {
        return proxy;
    }

    String getMime() {
        MimeTypeMap map = MimeTypeMap.getSingleton();
        String extension = MimeTypeMap.getFileExtensionFromUrl(task.url);
        // The extension comes from task.url; an empty extension gives null, and so does an
        // extension MimeTypeMap does not know.
        return TextUtils.isEmpty(extension) ? null : map.getMimeTypeFromExtension(extension);
    }

    /**
     * Leaves impl and task null.
     */
    File() {}

}
