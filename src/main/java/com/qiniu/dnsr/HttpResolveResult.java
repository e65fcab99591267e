/*
 * Gson target for a resolver reply: code, msg and the data payload.
 */
package com.qiniu.dnsr;

public class HttpResolveResult {

    int code;
    String msg;
    ResultData data;
}
