/*
 * Parses an account's stored metadata bytes into a map through load, then serves nested objects by
 * key through getMap. Before any load, after null bytes or after a failed parse, getMap returns
 * null.
 */
package flipboard.service;

import android.util.Log;

import java.util.Map;

import json.JsonUtil;

/** Reads an account's metadata saved in the legacy format: one JSON object of named values. */
class MetaReader {
    private final Account account;
    private Map<String, Object> values;

    MetaReader(Account account) {
        this.account = account;
    }

    @SuppressWarnings("unchecked")
    void load(byte[] bytes) {
        if (bytes == null) {
            values = null;
            return;
        }
        // A malformed payload is logged with the account's row id and treated like missing
        // metadata, so the caller does not fail.
        try {
            values = JsonUtil.fromJson(bytes, Map.class);
        } catch (RuntimeException e) {
            Log.w("MetaReader", "unreadable metadata for account " + account.getRowId(), e);
            values = null;
        }
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> getMap(String key) {
        Object value = values != null ? values.get(key) : null;
        // Values that are not JSON objects, such as strings or numbers, yield null instead of a
        // cast error.
        return value instanceof Map ? (Map<String, Object>) value : null;
    }
}
