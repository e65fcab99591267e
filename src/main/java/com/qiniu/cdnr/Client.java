package com.qiniu.cdnr;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qiniu.dcr.Cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Client {

    private static final String TAG = "Client";

    // http 客户端
    private HttpClient httpClient;
    // 磁盘缓存
    private Cache cache;
    // 避免多线程下同时启动多个Task
    private ConcurrentHashMap<String, FileTask> tasks;
    // 线程池，管理各个FileTask的下载工作
    private ThreadPoolExecutor taskq;
    // 获取资源url的key值
    private Hasher hasher;
    // file proxy
    private Proxy proxy;

    Client(Cache cache, HttpClient httpClient, Hasher hasher, ThreadPoolExecutor threadPoolExecutor) {
        this.cache = cache;
        this.httpClient = httpClient;
        this.hasher = hasher;
        this.tasks = new ConcurrentHashMap<>();
        this.taskq = threadPoolExecutor;
        this.proxy = new Proxy(0);
    }

    /**
     * 创建提前缓存的客户端
     *
     * @param context 安卓系统context对象
     * @param appID   appID
     * @param appSalt appSalt
     * @param config  CDNR 配置
     * @return 客户端或者null
     */
    @Nullable
    public static Client create(Context context, String appID, String appSalt, Config config) {
        if (config == null) {
            config = new Config();
        }

        // A Config whose cache config was set to null throws NullPointerException here.
        Cache.Config cacheConfig = new Cache.Config(config.getCacheConfig().getCacheSize(), config.getCacheConfig().getDSN());
        Cache cache = Cache.open(context, config.getCacheConfig().getDir(), cacheConfig);
        if (cache == null) {
            Logger.e(TAG, "create client failed, cache open error!");
            return null;
        }

        Hasher hasher = config.getHasher();
        if (hasher == null) {
            hasher = new DefaultHasher();
        }

        HttpClient httpClient = config.getHttpClient();
        if (httpClient == null) {
            httpClient = HttpClient.create(context, config.getDnsResolver());
        }

        // Core equals max and the queue is unbounded, so extra tasks wait in the queue instead of
        // getting new threads. ThreadPoolExecutor rejects a worker count below 1.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(config.getWorkers(),
                config.getWorkers(), 0L, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());

        return new Client(cache, httpClient, hasher, threadPoolExecutor);
    }

    /**
     * 关闭客户端, 发生错误时或者不再使用时必须调用 close
     */
    public void close() {
        // shutdown only stops new submissions. It does not wait for queued or running tasks.
        this.taskq.shutdown(); // 停止提交任务.
        cache.close();
    }

    /**
     * 设置总的缓存空间
     *
     * @param cacheSize 缓存空间
     * @return 当前的Client实例对象
     */
    public Client setCacheSize(long cacheSize) {
        cache.setCacheSize(cacheSize);
        return this;
    }

    /**
     * 设置下载任务工作线程数
     *
     * @param size 线程数
     * @return 当前的Client实例对象
     */
    public Client setWorkers(int size) {
        // Keeps core and max equal, the same as create does. Core may never exceed max, so a
        // larger max is set first.
        if (size > this.taskq.getMaximumPoolSize()) {
            this.taskq.setMaximumPoolSize(size);
        }
        this.taskq.setCorePoolSize(size);
        this.taskq.setMaximumPoolSize(size);
        return this;
    }

    /**
     * 创建一个 Task 对象 , 注意此时还未开始真正的下载工作
     *
     * @param url    文件实际地址，"#" 之后的部分会被去掉
     * @param expiry 传给 Task 的 expiry
     * @return Task对象
     */
    public Task createTask(@NonNull String url, long expiry) {
        int pos = url.indexOf("#");
        // A "#" at index 0 is kept, because only pos > 0 strips.
        if (pos > 0) {
            url = url.substring(0, pos);
        }

        return new Task(this, url, expiry);
    }

    FileTask startTask(@NonNull Task task) {
        // Tasks whose URLs hash to the same key share one FileTask.
        String key = hasher.hash(task.url);
        // putIfAbsent followed by get gives concurrent callers the same instance. A spare FileTask
        // is built on every call, and entries are never removed here.
        tasks.putIfAbsent(key, new FileTask());
        FileTask fileTask = tasks.get(key);
        fileTask.startTask(this, key, task);
        return fileTask;
    }

    // proxy

    public String makeProxyURL(File file) {
        return proxy.makeProxyURL(file);
    }

    // internal

    Cache getCache() {
        return this.cache;
    }

    HttpClient getHttpClient() {
        return httpClient;
    }

    ThreadPoolExecutor getTaskQueue() {
        return taskq;
    }

    ConcurrentHashMap internalGetTasks() {
        return tasks;
    }
}
