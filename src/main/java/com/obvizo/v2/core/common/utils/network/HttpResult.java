/*
 * Holds a request's url and status code. The code starts at -1, so isSuccessful stays false until
 * a status is set.
 */
package com.obvizo.v2.core.common.utils.network;

/** The result of an HTTP request: the url asked for and the status code received (-1 before any). */
public class HttpResult {

    private String mRequestUrl;
    private int mStatusCode = -1;

    public String getRequestUrl() {
        return mRequestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        mRequestUrl = requestUrl;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }

    /** True for a 2xx status. */
    public boolean isSuccessful() {
        // For example, 204 passes, while 304 and -1 do not.
        return mStatusCode >= 200 && mStatusCode < 300;
    }
}
