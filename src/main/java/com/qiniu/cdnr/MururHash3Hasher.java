/*
 * Hashes a URL by 32-bit Murmur3 over its UTF-8 bytes, returned as signed decimal text.
 */
package com.qiniu.cdnr;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

public class MururHash3Hasher implements Hasher {

    public String hash(String url) {
        return String.valueOf(Hashing.murmur3_32().hashString(url, StandardCharsets.UTF_8).asInt());
    }
}
