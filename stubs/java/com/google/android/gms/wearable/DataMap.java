// Stand-in for the Wearable data layer's DataMap: typed values by key; a missing key reads as 0,
// false or null.
package com.google.android.gms.wearable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps typed values by key in one untyped map.
 */
public class DataMap {
    private final Map<String, Object> mMap = new HashMap<>();

    public void putInt(String key, int value) {
        mMap.put(key, value);
    }

    public void putFloatArray(String key, float[] value) {
        mMap.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        mMap.put(key, value);
    }

    public void putAll(DataMap dataMap) {
        mMap.putAll(dataMap.mMap);
    }

    public int getInt(String key) {
        // A value of another type throws here, unlike Play services, which logs and returns the
        // default.
        return (int) mMap.getOrDefault(key, 0);
    }

    public float[] getFloatArray(String key) {
        return (float[]) mMap.get(key);
    }

    public boolean getBoolean(String key) {
        return (boolean) mMap.getOrDefault(key, false);
    }

    public Set<String> keySet() {
        return mMap.keySet();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : mMap.entrySet()) {
            Object value = entry.getValue();
            text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append('=')
                    .append(value instanceof float[] ? Arrays.toString((float[]) value) : value);
        }
        return text.append('}').toString();
    }
}
