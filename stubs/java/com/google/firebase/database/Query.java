// Stand-in for Firebase Realtime Database's Query (com.google.firebase.database), written from this app's callers.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The children of one location, optionally ordered by value, filtered by equalTo and cut to the
 * last N. Listeners added here get the current data at once, then every change.
 */
public class Query {

    /** Keys that are 32-bit integers come first, in numeric order; then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer intA = asInt(a);
            Integer intB = asInt(b);
            if (intA != null && intB != null) {
                return intA.compareTo(intB);
            }
            if (intA != null) {
                return -1;
            }
            if (intB != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    final FirebaseDatabase database;
    final List<String> path;
    private final boolean orderByValue;
    private final boolean hasEqualTo;
    private final Object equalTo;
    private final int limitToLast;

    Query(FirebaseDatabase database, List<String> path) {
        this(database, path, false, false, null, 0);
    }

    private Query(FirebaseDatabase database, List<String> path, boolean orderByValue, boolean hasEqualTo,
                  Object equalTo, int limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByValue = orderByValue;
        this.hasEqualTo = hasEqualTo;
        this.equalTo = equalTo;
        this.limitToLast = limitToLast;
    }

    public Query limitToLast(int limit) {
        // No check is made here, and 0 means no limit; Firebase throws IllegalArgumentException
        // for a limit below 1 or for a second limit on the same query.
        return new Query(database, path, orderByValue, hasEqualTo, equalTo, limit);
    }

    public Query orderByValue() {
        return new Query(database, path, true, hasEqualTo, equalTo, limitToLast);
    }

    public Query equalTo(boolean value) {
        return new Query(database, path, orderByValue, true, value, limitToLast);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addRegistration(this, listener, null);
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addRegistration(this, null, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeRegistrations(path, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeRegistrations(path, listener);
    }

    private boolean isPlain() {
        return !orderByValue && !hasEqualTo && limitToLast == 0;
    }

    /** What a value listener sees of the node: all of it, or the query's children (null if none). */
    Object view(Object node) {
        if (isPlain()) {
            return Values.copy(node);
        }
        Map<String, Object> children = children(node);
        return children.isEmpty() ? null : children;
    }

    /** The query's children, in the query's order, as copies. */
    Map<String, Object> children(Object node) {
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                Object value = entry.getValue();
                if (!hasEqualTo || Values.compare(value, equalTo) == 0) {
                    entries.add(new java.util.AbstractMap.SimpleEntry<>((String) entry.getKey(), Values.copy(value)));
                }
            }
        }
        if (orderByValue) {
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int byValue = Values.compare(a.getValue(), b.getValue());
                    return byValue != 0 ? byValue : KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        }
        int from = limitToLast > 0 ? Math.max(0, entries.size() - limitToLast) : 0;
        Map<String, Object> children = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries.subList(from, entries.size())) {
            children.put(entry.getKey(), entry.getValue());
        }
        return children;
    }
}
