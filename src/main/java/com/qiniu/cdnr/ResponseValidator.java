/*
 * Decides whether HttpClient accepts a response, replacing its default status check.
 */
package com.qiniu.cdnr;

import okhttp3.Response;

public interface ResponseValidator {
    boolean checkResponse(Response response);
}
