/*
 * Stand-in for the Facebook SDK (not the SDK): a Graph request's HTTP method.
 */
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE,
}
