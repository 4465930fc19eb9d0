// Stand-in for totallylazy's Maps: maps built from pairs (in their order), and lookups as Option.
package com.googlecode.totallylazy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Maps {
    private Maps() {
    }

    /** Later pairs replace earlier ones with the same key. */
    public static <K, V> Map<K, V> map(Iterable<? extends Pair<? extends K, ? extends V>> pairs) {
        Map<K, V> map = new LinkedHashMap<>();
        for (Pair<? extends K, ? extends V> pair : pairs)
            map.put(pair.first(), pair.second());
        return map;
    }

    @SafeVarargs
    public static <K, V> Map<K, V> map(Pair<? extends K, ? extends V>... pairs) {
        return map(Sequences.sequence(pairs));
    }

    /** Every value of a key, in order. */
    public static <K, V> Map<K, List<V>> multiMap(Iterable<? extends Pair<? extends K, ? extends V>> pairs) {
        Map<K, List<V>> map = new LinkedHashMap<>();
        for (Pair<? extends K, ? extends V> pair : pairs) {
            List<V> values = map.get(pair.first());
            if (values == null) map.put(pair.first(), values = new ArrayList<>());
            values.add(pair.second());
        }
        return map;
    }

    /** The value of the key; None when the key is absent or maps to null. */
    public static <K, V> Option<V> get(Map<K, V> map, K key) {
        return Option.option(map.get(key));
    }
}
