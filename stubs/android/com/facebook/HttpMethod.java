// Stand-in for com.facebook.HttpMethod (Facebook SDK, whose fixed hosts can't be reached here): the HTTP method
// of a GraphRequest.
package com.facebook;

public enum HttpMethod {
    GET
}
