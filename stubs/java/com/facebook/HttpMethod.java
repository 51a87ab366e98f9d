/*
 * Stand-in for com.facebook.HttpMethod of the Facebook Android SDK 3.x (a Graph request's method; null is GET).
 */
package com.facebook;

public enum HttpMethod {
    POST
}
