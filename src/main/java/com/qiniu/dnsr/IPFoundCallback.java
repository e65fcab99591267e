/*
 * IPGroup.execute calls this with a chosen IP and treats true as success.
 */
package com.qiniu.dnsr;

public interface IPFoundCallback {
    /**
     * 回调原始ip ，并返回是否成功
     */
    boolean onIPFound(String ip);
}
