// Stand-in for Firebase Realtime Database: an in-memory database for the running app, telling its listeners on the main Looper.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class FirebaseDatabase {
    private static Application app;
    private static FirebaseDatabase instance;
    private static long lastPush;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private Object root;    // the tree: String, Long, Double, Boolean or Map of children; a map in it is never changed

    /** The database of the running Application: each new Application starts with an empty one. */
    public static synchronized FirebaseDatabase getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || app != current) {
            app = current;
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    /** Rising keys; the letter keeps one from reading as a whole number, which would sort first. */
    static synchronized String pushKey() {
        // Firebase push ids are 20 characters. These are 18, and they rise by at least 1 with each
        // push, even within one millisecond.
        lastPush = Math.max(lastPush + 1, System.currentTimeMillis() * 1000);
        return String.format("-K%016x", lastPush);
    }

    /** Applies the writes to the tree at once, then tells every listener whose query result changed. */
    synchronized Task<Void> write(Map<List<String>, Object> writes) {
        for (Map.Entry<List<String>, Object> e : writes.entrySet()) root = put(root, e.getKey(), 0, plain(e.getValue()));
        for (Registration r : new ArrayList<>(registrations)) if (!r.once) r.update(r.query.result(root));
        return Tasks.forResult(null);
    }

    synchronized void listen(Query query, Object listener, boolean child, boolean once) {
        Registration r = new Registration(query, listener, child, once);
        registrations.add(r);
        if (once) {
            // Told the state as it is now, before any write that follows is applied.
            Object now = query.result(root);
            main.post(() -> {
                synchronized (this) {
                    if (!r.active) return;
                    r.active = false;
                    registrations.remove(r);
                }
                ((ValueEventListener) listener).onDataChange(new DataSnapshot(query.getRef(), now, query));
            });
        } else {
            r.update(query.result(root));
        }
    }

    synchronized void unlisten(Query query, Object listener, boolean child) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener && r.child == child && r.query.sameAs(query)) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    private final class Registration {
        final Query query;
        final Object listener;
        final boolean child, once;
        volatile boolean active = true;
        Object last;
        boolean told;

        Registration(Query query, Object listener, boolean child, boolean once) {
            this.query = query;
            this.listener = listener;
            this.child = child;
            this.once = once;
        }

        /** Posts the events that take the listener from the last result it was told to this one. */
        void update(Object now) {
            if (told && Objects.equals(last, now)) return;
            Object before = last;
            last = now;
            told = true;
            if (child) {
                childEvents(asMap(before), asMap(now));
            } else {
                DataSnapshot snapshot = new DataSnapshot(query.getRef(), now, query);
                post(() -> ((ValueEventListener) listener).onDataChange(snapshot));
            }
        }

        /**
         * Removed children first; then each child whose order value changed moves once, after the child before it among
         * the children kept; then added children, then changed ones, each with the key of the child before it in the new
         * order. Applied one by one to the old list of children, these give the new list.
         */
        private void childEvents(Map<String, Object> before, Map<String, Object> now) {
            ChildEventListener l = (ChildEventListener) listener;
            List<String> list = query.sorted(before), order = query.sorted(now), kept = new ArrayList<>();
            for (String k : new ArrayList<>(list)) {
                if (now.containsKey(k)) continue;
                list.remove(k);
                DataSnapshot s = snapshot(k, before);
                post(() -> l.onChildRemoved(s));
            }
            Set<String> placed = new HashSet<>();
            for (String k : order) {
                if (!before.containsKey(k)) continue;
                kept.add(k);
                if (Objects.equals(query.orderValue(before, k), query.orderValue(now, k))) placed.add(k);
            }
            for (int i = 0; i < kept.size(); i++) {
                String k = kept.get(i), prev = i == 0 ? null : kept.get(i - 1);
                if (placed.contains(k)) continue;
                int from = list.indexOf(k);
                list.remove(from);
                int to = prev == null ? 0 : list.indexOf(prev) + 1;
                list.add(to, k);
                DataSnapshot s = snapshot(k, now);
                if (to != from) post(() -> l.onChildMoved(s, prev));
            }
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < order.size(); i++) {
                    String k = order.get(i), prev = i == 0 ? null : order.get(i - 1);
                    DataSnapshot s = snapshot(k, now);
                    if (pass == 0 && !before.containsKey(k)) post(() -> l.onChildAdded(s, prev));
                    if (pass == 1 && before.containsKey(k) && !Objects.equals(before.get(k), now.get(k))) post(() -> l.onChildChanged(s, prev));
                }
            }
        }

        private DataSnapshot snapshot(String key, Map<String, Object> children) {
            return new DataSnapshot(query.getRef().child(key), children.get(key), null);
        }

        private void post(Runnable event) {
            main.post(() -> {
                if (active) event.run();
            });
        }
    }

    // The tree

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) parts.add(s);
        return parts;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    static Object at(Object node, List<String> path) {
        for (String k : path) node = asMap(node).get(k);
        return node;
    }

    /** A copy of the tree with the value at the path; a node left with no children is gone. */
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        if (value == null && !(node instanceof Map)) return node;
        Map<String, Object> copy = new HashMap<>(asMap(node));
        Object child = put(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) copy.remove(path.get(i));
        else copy.put(path.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    /** A written value as stored: whole numbers as Long, others as Double, ServerValue.TIMESTAMP as the time, objects by their public fields. */
    private static Object plain(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (!(v instanceof Double || v instanceof Float)) return ((Number) v).longValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
        }
        Map<String, Object> children = new HashMap<>();
        if (v instanceof Map) {
            // Any map with a .sv key becomes the local time, whatever it asks for. Firebase
            // resolves such values on the server.
            if (((Map<?, ?>) v).containsKey(".sv")) return System.currentTimeMillis();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) putChild(children, String.valueOf(e.getKey()), e.getValue());
        } else {
            try {
                // Only public fields are stored. Firebase also reads public getters.
                for (Field f : v.getClass().getFields()) if (!Modifier.isStatic(f.getModifiers())) putChild(children, f.getName(), f.get(v));
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Can't store " + v.getClass().getName() + ": " + e);
            }
        }
        return children.isEmpty() ? null : children;
    }

    private static void putChild(Map<String, Object> children, String key, Object value) {
        Object child = plain(value);
        if (child != null) children.put(key, child);
    }
}
