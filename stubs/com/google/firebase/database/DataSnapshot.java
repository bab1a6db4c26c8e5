// Stand-in for Firebase Realtime Database: an immutable copy of a location's value, read back into plain values or model objects.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;     // String, Long, Double, Boolean, Map of children, or null
    private final Query order;      // orders getChildren()

    DataSnapshot(DatabaseReference ref, Object value, Query order) {
        this.ref = ref;
        this.value = value;
        this.order = order;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public Object getValue() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(value, type);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.at(value, FirebaseDatabase.split(path)), null);
    }

    public boolean hasChild(String path) {
        return child(path).value != null;
    }

    public long getChildrenCount() {
        return FirebaseDatabase.asMap(value).size();
    }

    public Iterable<DataSnapshot> getChildren() {
        Map<String, Object> children = FirebaseDatabase.asMap(value);
        List<DataSnapshot> list = new ArrayList<>();
        for (String k : (order != null ? order : ref).sorted(children)) list.add(new DataSnapshot(ref.child(k), children.get(k), null));
        return list;
    }

    /** A stored value as the given type: String, long, double, boolean, a Map, or a model filled by its public fields. */
    private static Object convert(Object v, Class<?> type) {
        if (v == null || type == Object.class) return v;
        // Any value turns into its text here, while Firebase throws a DatabaseException when a
        // stored number or boolean is read as String.
        if (type == String.class) return v.toString();
        if (type == long.class || type == Long.class) return v instanceof Number ? ((Number) v).longValue() : null;
        if (type == double.class || type == Double.class) return v instanceof Number ? ((Number) v).doubleValue() : null;
        if (type == boolean.class || type == Boolean.class) return v instanceof Boolean ? v : null;
        if (!(v instanceof Map)) return null;
        if (type.isAssignableFrom(HashMap.class)) return new HashMap<>(FirebaseDatabase.asMap(v));
        try {
            Object model = type.getDeclaredConstructor().newInstance();
            // Only public fields are filled, unlike Firebase, which also uses setters. A field
            // value of the wrong type is skipped here, where Firebase throws.
            for (Field f : type.getFields()) {
                Object fieldValue = Modifier.isStatic(f.getModifiers()) ? null : convert(((Map<?, ?>) v).get(f.getName()), f.getType());
                if (fieldValue != null) f.set(model, fieldValue);
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't convert to " + type.getName() + ": " + e);
        }
    }
}
