/*
 * Static null-tolerant helpers for arrays, lists and maps, plus factories for weak sets and linear
 * searches that use a caller-supplied equality check.
 */
package com.jalvibex.library;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class CollectionUtils {

    /**
     * A null array counts as empty, so callers need no separate null check.
     */
    public static <T> boolean isArrayEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isByteArrayEmpty(byte[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Copies the elements into a new mutable ArrayList that does not track later changes to the
     * array; the array must be non-null.
     */
    public static <T> List<T> toList(T[] array) {
        List<T> resultList = new ArrayList<>();

        for (T obj : array) {
            resultList.add(obj);
        }

        return resultList;
    }

    /**
     * Elements are held only weakly and drop out once unreachable elsewhere; the set has no
     * synchronization of its own.
     */
    public static <T> Set<T> newWeakSet() {
        return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
    }

    /**
     * Returns index of the first element in the list (if any) that matches an object.
     * If no such object exist -1 returned.
     * The comparison is done using the passed objects comparer
     */
    public static <T> int indexOf(List<? extends T> list, T object, EqualityChecker<T> comparer)
    {
        for (int i = 0; i < list.size(); ++i)
        {
            // The list element is passed first and the searched object second, which matters for
            // an asymmetric checker.
            if (comparer.areEqual(list.get(i), object))
                return i;
        }

        return -1;
    }

    /**
     * Returns the map's live key view, which reflects later changes to the map; a null map yields
     * null.
     */
    public static <T> Set<T> keySetOrNull(ConcurrentHashMap<T, ?> map) {
        if (map == null) {
            return null;
        }

        return map.keySet();
    }

    /**
     * Turns both null and an empty list into null; any non-empty list is returned as the same
     * instance.
     */
    public static<T> List<T> nullIfEmpty(List<T> list) {
        return isListEmpty(list) ? null
                : list;
    }
}
