// Stand-in for Firebase Realtime Database: a query over the in-memory database (order, equalTo, limitToLast) and its listeners.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String orderBy;   // child path to order by; null orders by key
    private final String equalTo;   // null keeps every child
    private final int limit;        // 0 keeps every child

    Query(FirebaseDatabase db, List<String> path, String orderBy, String equalTo, int limit) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
        this.limit = limit;
    }

    public Query orderByChild(String name) {
        return new Query(db, path, name, equalTo, limit);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderBy, value, limit);
    }

    public Query limitToLast(int n) {
        return new Query(db, path, orderBy, equalTo, n);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    /**
     * Does nothing in this stub; in Firebase it keeps the location's data synced in the local
     * cache.
     */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, false, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, false, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(this, listener, true, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(this, listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unlisten(this, listener, true);
    }

    boolean sameAs(Query q) {
        return path.equals(q.path) && Objects.equals(orderBy, q.orderBy) && Objects.equals(equalTo, q.equalTo) && limit == q.limit;
    }

    /** What the query holds in the tree: the node itself, or for a filtered query a map of the children it keeps. */
    Object result(Object root) {
        Object node = FirebaseDatabase.at(root, path);
        if (orderBy == null && equalTo == null && limit == 0) return node;
        if (!(node instanceof Map)) return null;
        Map<String, Object> all = FirebaseDatabase.asMap(node), kept = new HashMap<>();
        List<String> keys = new ArrayList<>();
        for (String k : sorted(all)) {
            if (equalTo == null || (orderBy == null ? k.equals(equalTo) : compareValues(orderValue(all, k), equalTo) == 0)) keys.add(k);
        }
        for (String k : keys.subList(limit == 0 ? 0 : Math.max(0, keys.size() - limit), keys.size())) kept.put(k, all.get(k));
        return kept.isEmpty() ? null : kept;
    }

    /** The keys of a node's children in this query's order. */
    List<String> sorted(Map<String, Object> children) {
        List<String> keys = new ArrayList<>(children.keySet());
        keys.sort((a, b) -> {
            int c = orderBy == null ? 0 : compareValues(orderValue(children, a), orderValue(children, b));
            return c != 0 ? c : compareKeys(a, b);
        });
        return keys;
    }

    /** The value the children are ordered by (null when ordered by key). */
    Object orderValue(Map<String, Object> children, String key) {
        return orderBy == null ? null : FirebaseDatabase.at(children.get(key), FirebaseDatabase.split(orderBy));
    }

    /** Whole-number keys first by value, then the rest as strings. */
    private static int compareKeys(String a, String b) {
        boolean wholeA = a.matches("-?\\d{1,18}"), wholeB = b.matches("-?\\d{1,18}");
        if (wholeA && wholeB && Long.parseLong(a) != Long.parseLong(b)) return Long.compare(Long.parseLong(a), Long.parseLong(b));
        return wholeA != wholeB ? (wholeA ? -1 : 1) : a.compareTo(b);
    }

    /** Missing < false < true < numbers < strings < maps. */
    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c == 0 && a instanceof Number) c = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (c == 0 && a instanceof String) c = ((String) a).compareTo((String) b);
        return c;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        return v instanceof String ? 4 : 5;
    }
}
