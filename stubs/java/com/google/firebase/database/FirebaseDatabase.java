// Stand-in for Firebase Realtime Database's FirebaseDatabase (com.google.firebase.database), written from this app's callers.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * One in-memory database tree, shared by every reference of the same database (keyed by its URL,
 * or by the app's name when the app names no URL). Writes are applied at once; listeners hear of
 * them on the main thread, as added/changed/removed child events and value events computed by
 * comparing each listener's last view with its new one.
 */
public class FirebaseDatabase {

    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();
    private static final String PUSH_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

    private final Object lock = new Object();
    private Map<String, Object> root = new TreeMap<>(Query.KEY_ORDER);
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPushTime;
    private int pushCounter;

    private FirebaseDatabase() {
    }

    /** The default database needs no settings, so it is there even though no default app is. */
    public static FirebaseDatabase getInstance() {
        // Firebase's getInstance() goes through the default FirebaseApp and throws
        // IllegalStateException when none is initialized; this stub never throws.
        return forKey(FirebaseApp.DEFAULT_APP_NAME);
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        String url = app.getOptions().getDatabaseUrl();
        return forKey(url != null ? url : app.getName());
    }

    private static FirebaseDatabase forKey(String key) {
        synchronized (INSTANCES) {
            FirebaseDatabase database = INSTANCES.get(key);
            if (database == null) {
                database = new FirebaseDatabase();
                INSTANCES.put(key, database);
            }
            return database;
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    /**
     * Push keys start with '-' and hold the time in milliseconds and a counter, both as fixed-width
     * base 36, so that later keys sort after earlier ones.
     */
    String nextPushKey() {
        // Keys here are a dash, 9 time characters and 4 counter characters from a 36-character
        // alphabet; Firebase's push keys are 20 characters from a 64-character alphabet, 8 for the
        // time and 12 random.
        synchronized (lock) {
            long now = System.currentTimeMillis();
            if (now <= lastPushTime) {
                now = lastPushTime;
                pushCounter++;
            } else {
                lastPushTime = now;
                pushCounter = 0;
            }
            return "-" + base36(now, 9) + base36(pushCounter, 4);
        }
    }

    private static String base36(long value, int width) {
        char[] chars = new char[width];
        for (int i = width - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (value % 36));
            value /= 36;
        }
        return new String(chars);
    }

    // ---- tree access ----

    private Object nodeAt(List<String> path) {
        Object node = root;
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    /** Sets (or, for null, removes) the node at path. Call with the lock held. */
    @SuppressWarnings("unchecked")
    private void put(List<String> path, Object node) {
        if (path.isEmpty()) {
            root = node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>(Query.KEY_ORDER);
            return;
        }
        List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> current = root;
        for (int i = 0; i < path.size() - 1; i++) {
            parents.add(current);
            Object next = current.get(path.get(i));
            if (!(next instanceof Map)) {
                if (node == null) {
                    return;
                }
                next = new TreeMap<String, Object>(Query.KEY_ORDER);
                current.put(path.get(i), next);
            }
            current = (Map<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (node == null) {
            current.remove(last);
        } else {
            current.put(last, node);
        }
        // A node without children does not exist: drop parents emptied by a removal.
        for (int i = parents.size() - 1; i >= 0 && current.isEmpty(); i--) {
            parents.get(i).remove(path.get(i));
            current = parents.get(i);
        }
    }

    void write(List<String> path, Object value) {
        synchronized (lock) {
            // Values.toNode keeps only strings, booleans, maps and public fields, so a number or a
            // list written here becomes no node at all; Firebase also stores numbers and lists,
            // and reads an object's getters too.
            put(path, Values.toNode(value));
            fireEvents();
        }
    }

    /** Applies every path of the map below base, then reports them together. */
    void update(List<String> base, Map<String, Object> children) {
        synchronized (lock) {
            for (Map.Entry<String, Object> entry : children.entrySet()) {
                List<String> path = new ArrayList<>(base);
                path.addAll(DatabaseReference.segments(entry.getKey()));
                put(path, Values.toNode(entry.getValue()));
            }
            fireEvents();
        }
    }

    // ---- listeners ----

    void addRegistration(Query query, ChildEventListener childListener, ValueEventListener valueListener) {
        synchronized (lock) {
            Registration registration = new Registration(query, childListener, valueListener);
            registrations.add(registration);
            deliver(registration, true);
        }
    }

    void removeRegistrations(List<String> path, Object listener) {
        synchronized (lock) {
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                Registration registration = it.next();
                if (registration.listener() == listener && registration.query.path.equals(path)) {
                    registration.active = false;
                    it.remove();
                }
            }
        }
    }

    private void fireEvents() {
        for (Registration registration : new ArrayList<>(registrations)) {
            deliver(registration, false);
        }
    }

    /** Compares the registration's new view with the last one and posts the events. Lock held. */
    private void deliver(final Registration registration, boolean initial) {
        final Query query = registration.query;
        final DatabaseReference ref = query.getRef();
        if (registration.valueListener != null) {
            final Object view = query.view(nodeAt(query.path));
            if (initial || !Objects.equals(view, registration.lastView)) {
                registration.lastView = view;
                final DataSnapshot snapshot = new DataSnapshot(ref, view);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.active) {
                            registration.valueListener.onDataChange(snapshot);
                        }
                    }
                });
            }
            return;
        }

        // Only removed, added and changed events are posted; Firebase also calls onChildMoved when
        // a child's place in an ordered query changes.
        Map<String, Object> view = query.children(nodeAt(query.path));
        Map<String, Object> old = initial ? new LinkedHashMap<String, Object>() : registration.lastChildren;
        registration.lastChildren = view;
        for (Map.Entry<String, Object> entry : old.entrySet()) {
            if (!view.containsKey(entry.getKey())) {
                final DataSnapshot snapshot = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
                postChild(registration, snapshot, null, 0);
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> entry : view.entrySet()) {
            if (!old.containsKey(entry.getKey())) {
                postChild(registration, new DataSnapshot(ref.child(entry.getKey()), entry.getValue()), previous, 1);
            }
            previous = entry.getKey();
        }
        previous = null;
        for (Map.Entry<String, Object> entry : view.entrySet()) {
            if (old.containsKey(entry.getKey()) && !Objects.equals(old.get(entry.getKey()), entry.getValue())) {
                postChild(registration, new DataSnapshot(ref.child(entry.getKey()), entry.getValue()), previous, 2);
            }
            previous = entry.getKey();
        }
    }

    /** kind: 0 removed, 1 added, 2 changed. */
    private void postChild(final Registration registration, final DataSnapshot snapshot, final String previous,
                           final int kind) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!registration.active) {
                    return;
                }
                if (kind == 0) {
                    registration.childListener.onChildRemoved(snapshot);
                } else if (kind == 1) {
                    registration.childListener.onChildAdded(snapshot, previous);
                } else {
                    registration.childListener.onChildChanged(snapshot, previous);
                }
            }
        });
    }

    private static class Registration {
        final Query query;
        final ChildEventListener childListener;
        final ValueEventListener valueListener;
        volatile boolean active = true;
        Object lastView;
        Map<String, Object> lastChildren;

        Registration(Query query, ChildEventListener childListener, ValueEventListener valueListener) {
            this.query = query;
            this.childListener = childListener;
            this.valueListener = valueListener;
        }

        Object listener() {
            return childListener != null ? childListener : valueListener;
        }
    }
}
