/*
 * An immutable name and value for one HTTP header.
 */
package app.net;

public class Header {
    public final String name, value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
