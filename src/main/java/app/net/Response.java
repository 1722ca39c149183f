/*
 * The result of a request: its status code, string body and response headers, set once at
 * construction.
 */
package app.net;

import java.util.List;

public class Response {
    public final int statusCode;
    public final String body;
    public final List<Header> headers;

    public Response(int statusCode, String body, List<Header> headers) {
        this.statusCode = statusCode;
        this.body = body;
        this.headers = headers;
    }
}
