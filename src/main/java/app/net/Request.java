/*
 * Base HTTP request with a method, URL, headers and timeout, all final. Subclasses fix the method
 * or add a body or form.
 */
package app.net;

import java.util.List;

public class Request {
    public final String url;
    public final HttpMethod method;
    public final List<Header> headers;
    public final int timeout;

    public Request(HttpMethod method, String url, List<Header> headers, int timeout) {
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.timeout = timeout;
    }
}
