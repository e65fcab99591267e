/*
 * Settings for Client.create, with setters that return this for chaining. Workers default to 8,
 * and the cache config starts with size 0 and a null directory and DSN. Hasher, HTTP client and
 * DNS resolver start null; Client.create then uses DefaultHasher and builds an HttpClient from the
 * resolver.
 */
package com.qiniu.cdnr;

import com.qiniu.dnsr.DNSResolver;

public class Config {
    private DNSResolver dnsResolver;
    private static final int DEFAULT_WORKERS = 8;

    private Hasher hasher;

    private HttpClient httpClient;

    private CacheConfig cacheConfig;

    private int workers;

    public Config() {
        this.workers = DEFAULT_WORKERS;
        // Client.create calls getCacheConfig() with no null check, so this default keeps it set.
        cacheConfig = new CacheConfig(0, null ,null);
    }

    public DNSResolver getDnsResolver() {
        return dnsResolver;
    }

    public Hasher getHasher() {
        return hasher;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public CacheConfig getCacheConfig() {
        return cacheConfig;
    }

    public int getWorkers() {
        return workers;
    }

    public Config setDnsResolver(DNSResolver dnsResolver) {
        this.dnsResolver = dnsResolver;
        return this;
    }

    public Config setHasher(Hasher hasher) {
        this.hasher = hasher;
        return this;
    }

    public Config setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
        return this;
    }

    public Config setCacheConfig(CacheConfig cacheConfig) {
        this.cacheConfig = cacheConfig;
        return this;
    }

    /**
     * Client.create uses this value as both the core and the maximum thread count.
     */
    public Config setWorkers(int workers) {
        this.workers = workers;
        return this;
    }
}
