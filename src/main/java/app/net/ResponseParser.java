/*
 * Turns a Request into a Response; this single method is the whole contract.
 */
package app.net;

public interface ResponseParser {
    Response parse(Request request);
}
