// Stand-in for the NoHttp library (not served here): one request; subclasses made by NoHttp decode
// the body.
package com.yolanda.nohttp.rest;

import com.yolanda.nohttp.RequestMethod;

public abstract class Request<T> {
    final String url;
    final RequestMethod method;
    CacheMode cacheMode = CacheMode.DEFAULT;

    protected Request(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    public void setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }

    /** Turns the response body into the result; throws when it can't. */
    protected abstract T parse(byte[] body) throws Exception;
}
