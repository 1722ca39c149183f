/*
 * Contract for a string key-value store. It supports defaults, nested values under a parent key,
 * key listing, and a single float slot that takes no key.
 */
package app.net;

import java.util.Map;
import java.util.Set;

public interface KeyValueStore {

    void putString(String key, String value);

    void putFloat(float value);

    String getString(String key);

    void clear();

    void setDefault(String key, String value);

    void putNested(String parentKey, String key, String value);

    void remove(String key);

    float getFloat();

    String getStringOrDefault(String key, String defaultValue);

    void removeKey(String key);

    Set<String> getKeys();


    Map<String, String> getMap(String key);
}
