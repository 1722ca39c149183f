/*
 * The three HTTP methods a request can carry.
 */
package app.net;

public enum HttpMethod {
    POST, GET, PUT}
