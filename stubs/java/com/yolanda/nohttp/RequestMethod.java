// Stand-in for the NoHttp library (not served here): the HTTP methods the app asks for.
package com.yolanda.nohttp;

public enum RequestMethod {
    GET, POST
}
