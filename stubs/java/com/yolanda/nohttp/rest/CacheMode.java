// Stand-in for the NoHttp library (not served here): cache modes. There is no disk cache here, so
// every mode goes to the network; the value is only kept on the request.
package com.yolanda.nohttp.rest;

public enum CacheMode {
    DEFAULT, NONE_CACHE_REQUEST_NETWORK, ONLY_REQUEST_NETWORK
}
