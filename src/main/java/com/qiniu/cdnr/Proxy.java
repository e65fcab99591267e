/*
 * Gives each registered File a fresh nonzero index and serves it from one local Server whose URL
 * path is that index. makeProxyURL claims an index with putIfAbsent, records it on the file, and
 * starts the server on first use under the write lock, so only one server is created. After
 * stopProxy removes a mapping, or for a path that is not a number, the server's lookup gets null
 * and answers 404.
 */
package com.qiniu.cdnr;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class Proxy {
    private ConcurrentHashMap<Long, File> data;
    private AtomicLong base;
    private String proxy;
    private ReentrantReadWriteLock mutex;

    Proxy(long base) {
        this.base = new AtomicLong(base);
        this.mutex = new ReentrantReadWriteLock();
        this.data = new ConcurrentHashMap<>();
    }

    public void stopProxy(long index) {
        data.remove(index);
    }

    private String getProxyBase() {
        this.mutex.writeLock().lock();
        if (this.proxy == null) {
            Server server = new Server(uri -> {
                long index;
                try {
                    index = Long.parseLong(uri);
                } catch (NumberFormatException e) {
                    return null;
                }
                return data.get(index);
            });
            server.start();
            this.proxy = server.url() + "/";
        }
        this.mutex.writeLock().unlock();
        return this.proxy;
    }

    public String makeProxyURL(File file) {
        if (file.getProxy() != 0) {
            Logger.e("proxyURL exists!");
            return null;
        }
        long index;
        while (true) {
            index = this.base.addAndGet(1);
            // Zero is skipped because a proxy value of 0 means the file has no proxy URL, as
            // checked above.
            if (index == 0) {
                index++;
            }
            File f = this.data.putIfAbsent(index, file);
            if (f == null) {
                break;
            }
        }
        file.setProxy(index);
        return this.getProxyBase() + index;
    }
}
