/*
 * A request fixed to POST that carries a string body along with its headers and timeout.
 */
package app.net;

import java.util.List;

public class PostRequest extends Request {
    public final String body;

    public PostRequest(String url, String body, List<Header> headers, int timeout) {
        super(HttpMethod.POST, url, headers, timeout);
        this.body = body;
    }
}
