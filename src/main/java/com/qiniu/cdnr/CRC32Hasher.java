/*
 * Keys a URL by the CRC32 of its UTF-8 bytes, written as a signed decimal int.
 */
package com.qiniu.cdnr;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

public class CRC32Hasher implements Hasher {

    @Override
    public String hash(String url) {
        return String.valueOf(Hashing.crc32().hashString(url, StandardCharsets.UTF_8).asInt());
    }

}
