/*
 * A request fixed to PUT that carries a string body along with its headers and timeout.
 */
package app.net;

import java.util.List;

public class PutRequest extends Request {
    public final String body;

    public PutRequest(String url, String body, List<Header> headers, int timeout) {
        super(HttpMethod.PUT, url, headers, timeout);
        this.body = body;
    }
}
