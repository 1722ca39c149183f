/*
 * A request carrying form fields as a name-to-value map plus their content type, for whatever HTTP
 * method the caller passes.
 */
package app.net;

import java.util.List;
import java.util.Map;

public class FormRequest extends Request {
    public final Map<String, String> form;
    public final String contentType;
    public FormRequest(HttpMethod method, String url, Map<String, String> form, String contentType, List<Header> headers, int timeout) {
        super(method, url, headers, timeout);
        this.form = form;
        this.contentType = contentType;
    }
}
