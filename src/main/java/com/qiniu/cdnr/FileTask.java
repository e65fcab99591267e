/*
 * Downloads one cached resource block by block over HTTP range requests and writes each block at
 * its offset into a reference-counted cache file. startTask loads the persisted state on first
 * use. It then either queues init, which fetches block 0 and learns the size and ETag, or resumes
 * with getNextBlock. Each finished block persists progress and the allocation bitmap, then
 * schedules the next missing block. Readers block in requireRange, requireFsize or validPos on a
 * condition of the write lock until fireProgress or fireDone signals new data; shared state
 * changes under the write lock, while listener callbacks run outside it.
 */
package com.qiniu.cdnr;

import com.qiniu.dcr.Cache;
import com.qiniu.dcr.CacheFile;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import okhttp3.Request;
import okhttp3.Response;

/**
 * {@code FileTask} 管理一个具体的 缓存单元 下载任务,将下载的数据按指定顺序写入缓存文件中
 */
class FileTask {
    /** 从网络读取数据时使用的缓冲区大小*/
    private static final int READ_BUFFER_SIZE = 4 * 1024;

    private static final String TAG = "FileTask";

    /**
     * DEBUG, 当为true时，不向任务队列提交下载任务
     */
    static boolean DEBUG_NO_PUSH_TASK = false;

    /** 读写锁 */
    private final ReentrantReadWriteLock mutex = new ReentrantReadWriteLock();

    /** 条件锁 */
    private final Condition condition         = mutex.writeLock().newCondition();

    /** 实例操作缓存文件 */
    private volatile CacheFile file;

    /** 任务使用的客户端 */
    private Client client;

    /** 缓存项的资源唯一标识 */
    private String key;

    /** 资源的 ETag 或 Last-Modified */
    private String etag;

    /** 当前下载进度 */
    private volatile long progress;

    /** 正在下载的总大小 */
    private volatile long downingProgress;

    /** 正在下载的块的索引 */
    private CopyOnWriteArrayList<Integer> downingBlocks;

    /** 原始资料的存储路径或者 URL */
    private String url;

    /** 缓存项的优先级 */
    private volatile int priority;

    /** 是否已初始化 */
    private volatile boolean inited;

    /** 内存中记录的最后更新时间 */
    private volatile long udt;

    /** 原始资料的大小，单位是byte */
    private volatile long fsize;

    /** 块信息的分配位图，每一块占 1 比特，1 表示尚未下载，0 表示已下载 */
    private volatile long[] nab;

    /** wifi是否必须 */
    private boolean wifiRequired;

    /** 任务队列中未完成的任务数，保证不错过 put 任务 */
    private volatile int tjobs;

    /** 文件引用计数 */
    private volatile int fref;

    /** 任务列表 */
    private CopyOnWriteArrayList<Task> startedTasks;

    /**
     * 添加下载 task, 首次添加时会进行初始化操作
     *
     * @param client    client
     * @param key       key
     * @param task      task
     */
    void startTask(Client client, final String key, Task task) {
        // The first call for a key adopts the persisted cache item, or a new one with fsize -1
        // meaning the size is unknown. Later calls only merge the new task's wifi requirement and
        // priority. The values needed afterwards are read into locals so the follow-up work runs
        // after the lock is released.
        boolean init;
        long ts;
        boolean undone;

        mutex.writeLock().lock();
        try {
            init = !inited;
            if (init) {

                // -- 缓存中是否还有旧的活动数据项
                Cache.Item item = client.getCache().lookup(key);
                if (item == null) {
                    item            = new Cache.Item();
                    item.key        = key;
                    item.fsize      = -1;// 未获取原始资料大小
                }
                Logger.i("startTask, cache.Lookup : url = " + task.url + " , fsize = " + item.fsize + " , udt = " + item.udt);

                inited              = true;

                // init
                this.client         = client;
                this.key            = item.key;
                this.etag           = item.etag;
                this.fsize          = item.fsize;
                this.udt            = item.udt;
                this.progress       = item.progress;
                this.nab            = Block.decodeNAB(item.nab);
                this.url            = task.url;
                this.wifiRequired   = task.wifi;
                this.priority       = task.priority;
                this.downingBlocks  = new CopyOnWriteArrayList<>();
                this.startedTasks   = new CopyOnWriteArrayList<>();

            } else {
                /** 当浏览器方的请求要求wifi, 则强制设置所有相关任务也要求可用wifi网络(dcn方下载数据不能使用移动网络) */
                wifiRequired = wifiRequired && task.wifi;

                /** task优先级更高，修改为高优先级的值, 降低优先级没意义 */
                if (task.priority > this.priority) {
                    this.priority = task.priority;
                }
            }

            // add
            startedTasks.add(task);
            // A udt of 0 means nothing was ever stored for this item, so the full init request is
            // needed; otherwise an unfinished item resumes from its saved bitmap.
            ts = udt;
            int priority = this.priority;
            undone = progress != fsize;

        } finally {
            mutex.writeLock().unlock();
        }

        /** init, or getNextBlock */
        if (init) {
            // Only the first caller schedules work: init runs on the task queue, while resuming
            // calls getNextBlock(0), which scans from block 1 and wraps back to block 0.
            if (ts == 0) {
                if (!DEBUG_NO_PUSH_TASK) {
                    client.getTaskQueue().execute(new Runnable() {
                        @Override
                        public void run() {
                            init();
                        }
                    });
                }
            } else if (undone) {
                getNextBlock(0);
            }
        }
    }

    /**
     * Opens the cache file on the first reference and counts every successful call in fref, so
     * each true return must be matched by one closeFile. When opening fails the count is unchanged
     * and false is returned, so the caller must skip closeFile.
     */
    boolean openFile() {
        mutex.writeLock().lock();
        try {
            if (file == null) {
                try {
                    file = client.getCache().openFile(key, progress, fsize);
                    Logger.i("openFile : open file successful, key = " + key);
                } catch (FileNotFoundException e) {
                    Logger.e(TAG, "open file failed ! exception : " + e);
                    return false;
                }
            }
            fref++;
        } finally {
            mutex.writeLock().unlock();
        }
        return true;
    }

    /**
     * Drops one reference and closes the file once no reference is left.
     */
    void closeFile() {
        mutex.writeLock().lock();
        try {
            fref--;
            if (fref == 0) {
                try {
                    file.close();
                    file = null;
                    Logger.i("close file successful, key = " + key);
                } catch (IOException e) {
                    Logger.e(TAG, "close file failed ! exception : " + e);
                }
            }
        } finally {
            mutex.writeLock().unlock();
        }
    }

    /**
     * Removing the last listening task bumps tjobs, so the next completion in setContent or
     * finishBlock consumes it and does not schedule a follow-on block, ending the download chain
     * after the job in flight.
     */
    void cancelTask(Task task) {
        mutex.writeLock().lock();
        try {
            startedTasks.remove(task);
            if (startedTasks.isEmpty()) {
                tjobs++;
            }
        } finally {
            mutex.writeLock().unlock();
        }
    }

    // 初始化：获取首块数据及文件信息
    private void init() {
        // This asks for the first 256 KiB block. A 206 answer carries the total size. A 200 answer
        // means the server ignored the range and sends the whole body with its length unknown.
        Response res = httpGetRange(client.getHttpClient(), this.url, 0, Block.BLOCK_SIZE);
        if (res == null) {
            return;
        }
        // A null response or any other status takes no file reference and persists nothing, so
        // fsize keeps its earlier value.
        if (res.code() == 200 || res.code() == 206) {
            if (!openFile()) {
                closeIORes(res);
                return;
            }
        }
        switch (res.code()) {
            case 200: {
                // With a 200 answer the size is learned only at end of stream: fetchFull streams
                // the body and reports progress with fsize -1.
                boolean ok = fetchFull(res);
                if (!ok) {
                    Logger.i("Todo : ");
                }
                break;
            }
            case 206: {
                Map<String, List<String>> headers   = res.headers().toMultimap();

                // 获取 etag 值
                String etag                     = HttpClient.httpGetETagOrLastModified(headers);
                // 获取文件大小
                HttpContentRange contentRange   = HttpClient.httpContentRange(headers);
                Logger.i("init : content fsize = " + contentRange.fsize + " , start = " + contentRange.start + " , rangeSize = " + contentRange.rangeSize);
                // A 206 answer without a usable range or total size stops here; a total of zero is
                // treated as an empty, finished resource.
                if (contentRange.rangeSize < 0 || contentRange.fsize <= 0) {
                    if (contentRange.fsize == 0) {
                        // 文件大小为 0，直接设置为完成
                        setChunkedContent(etag, 0);
                    } else {
                        Logger.e("init : response error, rangeSize = " + contentRange.rangeSize + " , fsize = " + contentRange.fsize);
                    }
                    break;
                }
                if (res.body() != null) {
                    // 在当前线程中获得数据保存到文件
                    int nr = fetchBlock(res.body().byteStream(), 0, (int) contentRange.rangeSize);
                    closeIORes(res.body().byteStream());
                    // A short read stops here without persisting size, ETag or bitmap.
                    if (nr != (int) contentRange.rangeSize) {
                        Logger.e("init : fetchBlock error, require fetch = " + (int) contentRange.rangeSize + " , actually fetch = " + nr);
                        break;
                    }
                    // 生成缓存段信息分配表
                    long[] tnab = Block.makeNAB(contentRange.fsize);
                    // Block 0 is marked downloaded in the new bitmap because its bytes were just
                    // written, and progress becomes that block's length.
                    Block.clearNAB(tnab, 0);
                    // 设置缓存项
                    boolean next = setContent(etag, contentRange.fsize, contentRange.rangeSize, tnab);
                    Logger.i("init : getNextBlock " + contentRange.fsize + " , start = " + contentRange.start + " , rangeSize = " + contentRange.rangeSize);
                    // setContent returns false when a pending tjobs entry is consumed, when the
                    // whole file fit in this first block, or when persisting fails; only in those
                    // cases is no further block requested.
                    if (next) {
                        getNextBlock(0);
                    }
                }
                break;
            }
            default:
                Logger.i("Todo : ");
                break;
        }
        // 只有成功打开文件时才需要关闭
        if (res.code() == 200 || res.code() == 206) {
            closeFile();
        }
        closeIORes(res);
    }

    // 从 block[i] 之后获取下一个未下载的块到 缓存文件
    void getNextBlock(int i) {
        // Scans from block i + 1 under the write lock, which doGetBlockFrom needs because it reads
        // and updates nab, downingBlocks and downingProgress.
        mutex.writeLock().lock();
        try {
            doGetBlockFrom(i + 1, priority);
        } finally {
            mutex.writeLock().unlock();
        }
    }

    // 下载 块
    private boolean doGetBlockFrom(int from, int priority) {
        // Nothing is queued once completed plus in-flight bytes cover the file; for example with
        // fsize 1000, progress 600 and 400 bytes in flight, no new block is started.
        if ((progress + downingProgress) >= fsize) {
            // 已下载数据量(已完成+正在下载 ) 大于 文件长度
            return false;
        }
        Logger.d("doGetBlockFrom : from block = " + from);
        int to;
        boolean found       = false;
        // Each long of nab holds 64 block bits; word i is from / 64 and mask hides the bits below
        // from in that word. For from = 70: i = 1 and mask = (1 << 6) - 1 = 63, so blocks 64 to 69
        // are skipped and the scan starts at block 70.
        int i               = from / 64;
        long mask           = (1L << (from & 63)) - 1;
        int n               = nab.length;
        int tries           = 2;
        // When from lies beyond the bitmap's words, a single pass covers every word starting from
        // block 0.
        if (i >= n) {
            // 起始块超出范围，只从头扫描一次
            i = 0;
            mask = 0;
            tries = 1;
        }
        for (int j = tries; j > 0; j--) {
            while (i < n) {
                long v = nab[i] & ~mask;
                // The mask applies only to the first word visited; later words are scanned in
                // full.
                mask = 0;
                while (v != 0) {
                    // Set bits are taken lowest first; a block already in flight is cleared from
                    // the local copy v and the next set bit is tried, so at most one job per block
                    // runs at a time.
                    int trail = Long.numberOfTrailingZeros(v);
                    to = i * 64 + trail;
                    if (blockNotExists(to)) {
                        from = to;
                        found = true;
                        break;
                    }
                    v ^= (1L << trail);
                }
                if (found) {
                    break;
                }
                i++;
            }
            if (found) {
                break;
            }
            // The second pass wraps to word 0 and ends with the word that held from.
            i = 0;
            // The wrap pass rescans the starting word in full, which also covers the blocks below
            // from in that word.
            n = from / 64 + 1;
        }
        if (found) {
            // The byte offset is the block index shifted by BLOCK_BITS; the last block is shorter
            // when fsize - off is under BLOCK_SIZE, so n0 never reaches past the end.
            long off = (long) from << Block.BLOCK_BITS;
            long n0  = fsize - off;
            if (n0 > Block.BLOCK_SIZE) {
                n0 = Block.BLOCK_SIZE;
            }
            // The block is recorded as in flight before the job is queued, so concurrent scans
            // skip it; the job later calls releaseBlock, which undoes this only if finishBlock has
            // not already done so.
            downingBlocks.add(from);
            downingProgress += n0;
            final int tmpFrom = from;
            final long tmpn0 = n0;
            Logger.i("doGetBlockFrom : found block = " + tmpFrom + " , request get block size = " + n0);
            if (!DEBUG_NO_PUSH_TASK) {
                client.getTaskQueue().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The job holds its own file reference for the whole fetch.
                        if (openFile()) {
                            getBlock(tmpFrom, tmpn0);
                            closeFile();
                        }
                        releaseBlock(tmpFrom, tmpn0);
                    }
                });
            }
            return true;
        }
        // Reached when every missing block found is already in flight.
        Logger.e("doGetBlockFrom unexpected: not reachable");
        return false;
    }

    // 获取块
    private void getBlock(int from, long n) {
        // Fetches one block by range. A response whose ETag differs from the one saved by init is
        // dropped, so data from a changed resource is not mixed into the file.
        long off = (long) from << Block.BLOCK_BITS;
        Response res = httpGetRange(client.getHttpClient(), this.url, off, n);
        if (res == null) {
            return;
        }
        if (res.code() == 206) {
            // 获取 etag 值
            Map<String, List<String>> headers   = res.headers().toMultimap();
            String etag = HttpClient.httpGetETagOrLastModified(headers);
            if (!etag.equals(this.etag)) {
                closeIORes(res);
                return;
            }
            int nr = fetchBlock(res.body().byteStream(), off, (int) n);
            closeIORes(res.body().byteStream());
            // On a short read or a non-206 status the block is not marked done; releaseBlock in
            // the queued job then frees it for a later scan.
            if (nr != n) {
                Logger.e("getBlock : fetchBlock error, require fetch = " + n + " , actually fetch = " + nr);
                return;
            }
            // After a successful write the chain continues from this block unless finishBlock
            // reports that the file is covered or a cancel is pending.
            boolean next = finishBlock(from, n);
            if (next) {
                getNextBlock(from);
            }
        } else {
            Logger.e("TODO : statue code = " + res.code());
            closeIORes(res);
        }
    }

    // A block that its job did not finish is no longer in flight: a later scan fetches it again,
    // and the woken waiters ask for their ranges anew.
    private void releaseBlock(int from, long n) {
        mutex.writeLock().lock();
        try {
            // The remove succeeds only if finishBlock has not already taken the entry, so
            // downingProgress is never reduced twice for one block.
            if (downingBlocks.remove(Integer.valueOf(from))) {
                downingProgress -= n;
                condition.signalAll();
            }
        } finally {
            mutex.writeLock().unlock();
        }
    }

    // 设置分块下载完成
    private void setChunkedContent(String etag, long fsize) {
        // Marks the resource complete with the given length: progress equals fsize and an empty
        // bitmap string is stored, so done() holds and fireDone releases the waiters. udt is in
        // seconds.
        long udt = System.currentTimeMillis() / 1000;
        mutex.writeLock().lock();
        try {
            this.fsize      = fsize;
            this.etag       = etag;
            this.udt        = udt;
            this.progress   = fsize;
        } finally {
            mutex.writeLock().unlock();
        }
        boolean ok = this.client.getCache().setContent(this.key, etag, fsize, udt, fsize, "");
        Logger.i("setChunkedContent : cache.setContent, " +this.url+ " , fsize = " + fsize + ", isOK - " + ok);
        if (!ok) {
            Logger.e("setChunkedContent : cache.setContent not success : " + url);
            return;
        }
        fireDone();
    }

    // 分片模式，文件长度未知，设置当前下载的文件
    private void setChunkedProgress(long progress) {
        // Used while streaming a body of unknown length: listeners get fsize -1, and readers
        // waiting in requireRange or validPos wake once progress passes their offset.
        Logger.i("setChunkedProgress : progress = " + progress);
        mutex.writeLock().lock();
        try {
            this.progress = progress;
        } finally {
            mutex.writeLock().unlock();
        }
        fireProgress(progress, -1);
    }

    // 设置 缓存文件信息
    private boolean setContent(String etag, long fsize, long progress, long[] nab) {
        // Persists size, ETag and bitmap from init and returns whether the caller should fetch
        // more. It returns false when a pending tjobs entry is consumed, when progress already
        // reaches fsize, or when the cache write fails.
        boolean next;
        long udt = System.currentTimeMillis() / 1000;
        mutex.writeLock().lock();
        try {
            this.fsize      = fsize;
            this.etag       = etag;
            this.udt        = udt;
            this.progress   = progress;
            this.nab        = nab;
            if (tjobs > 0) {
                tjobs--;
                next = false;
            } else {
                next = progress < fsize;
            }
        } finally {
            mutex.writeLock().unlock();
        }
        boolean ok = this.client.getCache().setContent(this.key, etag, fsize, udt, progress, Block.encodeNAB(nab));
        Logger.i("setContent : cache.setContent, ok = " + ok + " , url = " + this.url + " , fsize = " + fsize + " , progress = " + progress);
        if (!ok) {
            return false;
        }
        // Listeners hear about the new state only after the cache write succeeds.
        if (progress == fsize) {
            fireDone();
        } else {
            fireProgress(progress, fsize);
        }
        return next;
    }

    // 设置 缓存文件进度
    private void setProgress(String key, long progress, long fsize, String nab) {
        // Persists the new byte count and bitmap string, then reports done when the count reaches
        // fsize and progress otherwise.
        boolean ok = this.client.getCache().setProgress(key, progress, nab);
        if (!ok) {
            Logger.e(TAG, "setProgress wrong ! progress : " + progress);
            return;
        }
        if (progress == fsize) {
            fireDone();
        } else {
            fireProgress(progress, fsize);
        }
    }

    // 完成一个块的下载
    private boolean finishBlock(int from, long n) {
        // Moves a block from in flight to done: its size shifts from downingProgress to progress
        // and its nab bit is cleared. The lock is released by hand on both branches so that
        // setProgress, which writes the cache and calls listeners, runs unlocked with the copied
        // values.
        String key;
        long fsize;
        String nab;
        long progress;
        boolean next;
        boolean found = false;

        mutex.writeLock().lock();
        for (int i = downingBlocks.size() - 1; i >= 0; i--) {
            if (downingBlocks.get(i) == from) {
                downingBlocks.remove(i);
                downingProgress -= n;
                found = true;
                break;
            }
        }
        if (found) {
            progress = this.progress + n;
            this.progress = progress;

            key             = this.key;
            fsize           = this.fsize;

            Block.clearNAB(this.nab, from);

            nab = Block.encodeNAB(this.nab);
            if (tjobs > 0) {
                tjobs--;
                next = false;
            } else {
                // For example with fsize 1000, progress 600 and 300 bytes in flight, next is true;
                // with 400 in flight it is false.
                next = (progress + downingProgress) < fsize;
            }

            mutex.writeLock().unlock();

            setProgress(key, progress, fsize, nab);
        } else {
            mutex.writeLock().unlock();
            Logger.e(TAG, "finishBlock unexpected: not reachable");
            next = false;
        }
        return next;
    }

    /**
     * Blocks until the size is known, then until every block is present, and returns the cache
     * file's name; a zero size or a false result from requireRange gives null.
     */
    String waitDone() {
        long fsize = requireFsize();
        if (fsize > 0) {
            boolean ok = requireRange(0, fsize);
            if (ok) {
                Logger.i("waitDone : " + "progress = " + progress);
                return file.getName();
            }
        }
        return null;
    }

    /**
     * Compares under the read lock so progress and fsize come from one consistent state.
     */
    boolean done() {
        boolean ok;
        mutex.readLock().lock();
        try {
            ok = (this.progress == this.fsize);
        } finally {
            mutex.readLock().unlock();
        }
        return ok;
    }

    /**
     * Snapshot of both values under the read lock; fsize -1 means the length is still unknown.
     */
    Progress progress() {
        Progress progress;
        mutex.readLock().lock();
        try {
            progress = new Progress(this.progress, this.fsize);
        } finally {
            mutex.readLock().unlock();
        }
        return progress;
    }

    /**
     * Reads go straight to the cache file without taking the lock, so they rely on the file being
     * open.
     */
    int readAt(byte[] p, long off) throws IOException {
        return file.readAt(p, off, p.length);
    }

    int readAt(byte[] p, long off, int pLen) throws IOException {
        return file.readAt(p, off, pLen);
    }

    /**
     * Returns true when no block in [blk, blkLast] is missing. Otherwise it starts a job at the
     * first missing block, or at the next free missing block when that one is in flight. It counts
     * the job in tjobs so the job's completion does not chain further, and returns false.
     */
    boolean getRangeBlock(int blk, int blkLast) {
        int idx;
        mutex.writeLock().lock();
        try {
            if ((idx = findNAB(blk, blkLast)) < 0) {
                return true;
            }
            if (doGetBlockFrom(idx, 100)) {
                tjobs++;
            }
        } finally {
            mutex.writeLock().unlock();
        }
        return false;
    }

    /**
     * Blocks until bytes [off, off + n) are in the file. With an unknown size it waits for
     * progress to reach the end offset. With a known size it requests the range's missing blocks
     * and waits until findNAB finds none left. It returns false for an offset past the end or on
     * interrupt.
     */
    boolean requireRange(long off, long n) {
        long fsize;
        long offEnd         = off + n;
        int blk, blkLast;
        mutex.readLock().lock();
        try {
            for (;;) {
                if ((fsize = this.fsize) < 0) {
                    if (this.progress >= offEnd) {
                        return true;
                    }
                    // A read lock cannot be upgraded, so it is dropped before taking the write
                    // lock that owns the condition, and the state is checked again because it may
                    // change in between. The finally block takes the read lock back before
                    // releasing the write lock, which keeps the outer finally's unlock balanced.
                    mutex.readLock().unlock();
                    mutex.writeLock().lock();
                    try {
                        if (this.progress >= offEnd) {
                            return true;
                        }
                        condition.await();
                    } finally {
                        mutex.readLock().lock();
                        mutex.writeLock().unlock();
                    }
                    continue;
                }
                if (off > fsize) {
                    return false;
                }
                if (this.progress == fsize) {
                    return true;
                }
                blk         = Block.blockIdx(off);
                blkLast     = Block.blockIdx(offEnd - 1);

                // getRangeBlock takes the write lock itself, so the read lock must be released
                // first.
                mutex.readLock().unlock();
                boolean noJob = getRangeBlock(blk, blkLast);
                mutex.readLock().lock();

                // The range counts as complete when nothing was missing or when the queued job
                // already finished meanwhile.
                if (noJob || findNAB(blk, blkLast) < 0) {
                    return true;
                }
                mutex.readLock().unlock();
                mutex.writeLock().lock();
                try {
                    if (findNAB(blk, blkLast) < 0) {
                        return true;
                    }
                    condition.await();
                } finally {
                    mutex.readLock().lock();
                    mutex.writeLock().unlock();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } finally {
            mutex.readLock().unlock();
        }
    }

    /**
     * Waits until init or the full-body path sets a non-negative size. An interrupt is printed and
     * the loop waits again, so this returns only once fsize is known.
     */
    long requireFsize() {
        long fsize;
        mutex.readLock().lock();
        try {
            while ((fsize = this.fsize) < 0) {
                mutex.readLock().unlock();
                mutex.writeLock().lock();
                try {
                    if (this.fsize < 0) {
                        condition.await();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    mutex.readLock().lock();
                    mutex.writeLock().unlock();
                }
            }
        } finally {
            mutex.readLock().unlock();
        }
        return fsize;
    }

    /**
     * Checks that off lies within the resource; while the length is unknown it waits until
     * progress reaches off or the size becomes known. For fsize 1000, off 1000 is valid and 1001
     * is not.
     */
    boolean validPos(long off) {
        long fsize;
        mutex.readLock().lock();
        try {
            for (;;) {
                if ((fsize = this.fsize) < 0) {
                    if (this.progress >= off) {
                        return true;
                    }
                    mutex.readLock().unlock();
                    mutex.writeLock().lock();
                    try {
                        if (this.fsize < 0 && this.progress < off) {
                            condition.await();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        mutex.readLock().lock();
                        mutex.writeLock().unlock();
                    }
                } else {
                    return off <= fsize;
                }
            }
        } finally {
            mutex.readLock().unlock();
        }
    }

    Client getClient() {
        return client;
    }

    /**
     * Returns the first block in [blk, blkLast] whose bitmap bit marks it as not downloaded, or -1
     * when there is none or blk > blkLast. Callers hold the read or write lock.
     */
    int findNAB(int blk, int blkLast) {
        for (int i = blk; i <= blkLast; i++) {
            if (Block.checkNAB(nab, i)) {
                return i;
            }
        }
        return -1;
    }

    // ------------------------- private methods -------------

    private boolean blockNotExists(int block) {
        // Linear check of the in-flight list; true means no job is fetching this block.
        for (int blk : downingBlocks) {
            if (block == blk) {
                return false;
            }
        }
        return true;
    }

    // 从 response 中读取 block 数据
    private int fetchBlock(InputStream inputStream, long off, int n) {
        // Reads until at least n bytes arrive or the stream ends, then writes at most n bytes at
        // off. For n = 10000, three 4096-byte reads buffer 12288 and 10000 are written. Returns
        // the bytes written, or -1 for a null stream or an I/O error.
        if (inputStream == null) {
            return -1;
        }
        int len;
        byte[] bytes = new byte[READ_BUFFER_SIZE];
        int total = 0;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            while((len = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, len);
                total += len;
                if (total >= n) {
                    break;
                }
            }
            outputStream.flush();
            n = Math.min(n, outputStream.size());
            file.writeAt(outputStream.toByteArray(), off, n);
        } catch (IOException e) {
            e.printStackTrace();
            n = -1;
        } finally {
            closeIORes(outputStream);
        }
        return n;
    }

    // 从 response 中读取全部数据
    private boolean fetchFull(Response res) {
        // Streams a whole body of unknown length, writing each read at the running offset and
        // reporting it as progress. At end of stream the total becomes both size and progress
        // through setChunkedContent.
        if (res == null || res.body() == null) {
            return false;
        }
        InputStream inputStream = res.body().byteStream();
        int len;
        boolean ok          = true;
        byte[] bytes        = new byte[READ_BUFFER_SIZE];
        long offset         = 0;
        try {
            while ((len = inputStream.read(bytes)) != -1) {
                file.writeAt(bytes, offset, len);
                offset += len;
                setChunkedProgress(offset);
            }
        } catch (IOException e) {
            e.printStackTrace();
            ok = false;
        } finally {
            closeIORes(inputStream);
        }
        if (ok) {
            String etag = HttpClient.httpGetETagOrLastModified(res.headers().toMultimap());
            setChunkedContent(etag, offset);
        }
        return ok;
    }

    /**
     * Wakes all waiters first, then calls onDone for each started task outside the lock over a
     * snapshot of the copy-on-write list, and finally clears the list so those tasks are not told
     * again.
     */
    private void fireDone() {
        mutex.writeLock().lock();
        try {
            condition.signalAll();
        } finally {
            mutex.writeLock().unlock();
        }
        for (Task task : startedTasks) {
            if (task.getProgressListener() != null) {
                task.getProgressListener().onDone(task);
            }
        }
        mutex.writeLock().lock();
        try {
            startedTasks.clear();
        } finally {
            mutex.writeLock().unlock();
        }
        Logger.i(TAG, "fireProgress, done : " + progress + " , fsize : " + fsize);
    }

    /**
     * Wakes waiters so they recheck progress, then reports to every started task with no lock
     * held.
     */
    private void fireProgress(long progress, long fsize) {
        mutex.writeLock().lock();
        try {
            condition.signalAll();
        } finally {
            mutex.writeLock().unlock();
        }
        for (Task task : startedTasks) {
            if (task.getProgressListener() != null) {
                task.getProgressListener().onProgress(task, progress, fsize);
            }
        }
        Logger.i(TAG, "fireProgress, progress : " + progress + " , fsize : " + fsize);
    }

    // HTTP方式获取
    private static Response httpGetRange(HttpClient client, String url, long start, long n) {
        Logger.i("httpGetRange : url = " + url + " , " + start + "-" + (start + n));
        Request request     = HttpClient.httpSetRange(client.newRequest("GET", url, null), start, n);
        Response response   = client.execute(request);
        // A null result is only logged here; every caller checks for it.
        if (response == null) {
            Logger.e("httpGetRange : response is null");
        }
        return response;
    }

    /**
     * Close errors are logged and swallowed so cleanup never throws.
     */
    private static void closeIORes(Closeable res) {
        if (res != null) {
            try {
                res.close();
            } catch (IOException e) {
                Logger.e(TAG, "close io resource error : " + e);
            }
        }
    }

    /**
     * Returns the live in-flight list itself, not a copy.
     */
    CopyOnWriteArrayList<Integer> getDowningBlocks() {
        return downingBlocks;
    }

    long getDowningProgress() {
        return downingProgress;
    }

    void setDowningProgress(long downingProgress) {
        this.downingProgress = downingProgress;
    }
}
