/*
 * Builds a readable key by appending '+' and the URL's last path segment, without its query, to
 * the DefaultHasher hash; a URL ending in '/' or having no '/' gets the bare hash.
 */
package com.qiniu.cdnr;

/**
 * FriendlyHasher 定义 URL 的哈希计算方式
 * <p/>
 * 计算为 DefaultHasher 的哈希值 + "+" + URL 最后一个 '/' 之后的文件名(不含查询参数)
 */
public class FriendlyHasher implements Hasher {
    @Override
    public String hash(String url) {
        String hash = new DefaultHasher().hash(url);
        int pos = url.indexOf("?");
        if (pos >= 0) {
            url = url.substring(0, pos);
        }
        pos = url.lastIndexOf("/");
        if (pos >= 0) {
            String name = url.substring(pos+1);
            if (!name.equals("")) {
                hash += '+' + name;
            }
        }
        return hash;
    }
}
