/*
 * Keys a URL by the SHA-1 of url.getBytes(), which uses the platform's default charset. The digest
 * is written as URL-safe Base64 with no padding or line breaks, so 20 bytes give 27 characters.
 */
package com.qiniu.cdnr;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// SHA_1
class DefaultHasher implements Hasher {
    @Override
    public String hash(String url) {
        MessageDigest sha1 = null;
        byte[] digest = null;

        try {
            sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(url.getBytes());
            digest = sha1.digest();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
