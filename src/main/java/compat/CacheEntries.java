package compat;

import java.util.Map;

public final class CacheEntries {
    public static <K, V> V replace(Map<K, V> map, K key, V value) {
        return map.replace(key, value);
    }
}
