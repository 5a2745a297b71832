package com.dorrevex.social;

/** HTTP method of a social request. */
public enum AnSocialMethod {
    GET, POST
}
