// Stand-in for GoldenGate's JsonSerializer: turns arguments into JSON for JavaScript and JSON results back into Java values.
package com.flipboard.goldengate;

public interface JsonSerializer {
    String toJson(Object value);

    <T> T fromJson(String json, Class<T> type);
}
