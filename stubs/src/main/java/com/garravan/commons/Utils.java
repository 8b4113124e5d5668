// Stands in for Utils of the maker's com.garravan.commons library (collection helpers).
package com.garravan.commons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

public final class Utils {

    private Utils() {
    }

    // A later element with the same key replaces the earlier one.
    public static <K, T> Map<K, T> buildIdToObjectMap(Collection<T> objects, Function<? super T, ? extends K> keyExtractor) {
        return buildMapFromList(objects, keyExtractor, Function.identity());
    }

    public static <K, V, T> Map<K, V> buildMapFromList(
        Collection<T> objects,
        Function<? super T, ? extends K> keyExtractor,
        Function<? super T, ? extends V> valueExtractor
    ) {
        Map<K, V> result = new LinkedHashMap<>();
        if (objects != null) {
            for (T object : objects) {
                result.put(keyExtractor.apply(object), valueExtractor.apply(object));
            }
        }
        return result;
    }

    public static <K, T> Map<K, List<T>> buildIdToObjectsMapFromList(Collection<T> objects, Function<? super T, ? extends K> keyExtractor) {
        return buildMultiValueMapFromListPreservingDuplicates(objects, keyExtractor, Function.identity());
    }

    // Each value appears once per key.
    public static <K, V, T> Map<K, List<V>> buildMultiValueMapFromList(
        Collection<T> objects,
        Function<? super T, ? extends K> keyExtractor,
        Function<? super T, ? extends V> valueExtractor
    ) {
        return fillMultiValueMap(objects, keyExtractor, valueExtractor, false);
    }

    public static <K, V, T> Map<K, List<V>> buildMultiValueMapFromListPreservingDuplicates(
        Collection<T> objects,
        Function<? super T, ? extends K> keyExtractor,
        Function<? super T, ? extends V> valueExtractor
    ) {
        return fillMultiValueMap(objects, keyExtractor, valueExtractor, true);
    }

    // Null values are left out, so the lists can go straight into IN clauses.
    public static <V, T> List<V> getValuesList(Collection<T> objects, Function<? super T, ? extends V> valueExtractor) {
        List<V> result = new ArrayList<>();
        if (objects != null) {
            for (T object : objects) {
                V value = valueExtractor.apply(object);
                if (value != null) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    public static <V, T> Set<V> getValuesSet(Collection<T> objects, Function<? super T, ? extends V> valueExtractor) {
        return new LinkedHashSet<>(getValuesList(objects, valueExtractor));
    }

    private static <K, V, T> Map<K, List<V>> fillMultiValueMap(
        Collection<T> objects,
        Function<? super T, ? extends K> keyExtractor,
        Function<? super T, ? extends V> valueExtractor,
        boolean preserveDuplicates
    ) {
        Map<K, List<V>> result = new LinkedHashMap<>();
        if (objects != null) {
            for (T object : objects) {
                List<V> values = result.computeIfAbsent(keyExtractor.apply(object), key -> new ArrayList<>());
                V value = valueExtractor.apply(object);
                if (preserveDuplicates || values.stream().noneMatch(existing -> Objects.equals(existing, value))) {
                    values.add(value);
                }
            }
        }
        return result;
    }
}
