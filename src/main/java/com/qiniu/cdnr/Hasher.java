package com.qiniu.cdnr;

/**
 * Hasher 定义 URL 的哈希计算方式
 */
public interface Hasher {
    /**
     * hash URL
     * @param url URL
     * @return    哈希字符串
     */
    String hash(String url);
}
