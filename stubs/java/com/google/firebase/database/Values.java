// Part of the stand-in for Firebase Realtime Database (com.google.firebase.database), written from this app's callers.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns what the app writes into tree nodes (String, Boolean or a map of children; objects by
 * their public fields) and turns nodes back into plain values.
 */
final class Values {

    private Values() {
    }

    /** The node for a written value; null (and a map left without children) means no node. */
    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        Map<String, Object> node = new TreeMap<>(Query.KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putChild(node, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else {
            for (Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    try {
                        putChild(node, field.getName(), field.get(value));
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(Map<String, Object> node, String key, Object value) {
        Object child = toNode(value);
        if (child == null) {
            node.remove(key);
        } else {
            node.put(key, child);
        }
    }

    /** A deep copy that keeps the children's order, so that a snapshot stays as it was taken. */
    static Object copy(Object node) {
        if (node instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                copy.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return copy;
        }
        return node;
    }

    /** What getValue() gives: leaves as they are, children as a HashMap. */
    static Object toPlain(Object node) {
        if (node instanceof Map) {
            Map<String, Object> plain = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                plain.put((String) entry.getKey(), toPlain(entry.getValue()));
            }
            return plain;
        }
        return node;
    }

    /** Firebase's order of values: null, false, true, strings, then nodes with children. */
    static int compare(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return rankA < rankB ? -1 : 1;
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        if (value instanceof String) {
            return 3;
        }
        return 4;
    }
}
