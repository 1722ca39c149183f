/*
 * A request whose method is always GET and which has no body.
 */
package app.net;

import java.util.List;

public class GetRequest extends Request {
    public GetRequest(String url, List<Header> headers, int timeout) {
        super(HttpMethod.GET, url, headers, timeout);
    }
}
