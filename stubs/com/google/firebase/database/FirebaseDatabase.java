/*
 * Stand-in for the Firebase Realtime Database client, which no registry serves: a small working
 * replacement that keeps the database in memory as a JSON tree (maps, strings, numbers, booleans)
 * and tells child listeners of the changes under their path. It starts empty.
 */
package com.google.firebase.database;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(MapperFeature.REQUIRE_SETTERS_FOR_GETTERS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();

    private static FirebaseDatabase instance;

    private Object root;
    private final Map<String, List<ChildEventListener>> childListeners = new HashMap<>();

    /**
     * Needs no initialized FirebaseApp, unlike the real client, which throws IllegalStateException
     * without one.
     */
    public static FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    Object read(String path) {
        Object node = root;
        for (String key : keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    void addChildEventListener(String path, ChildEventListener listener) {
        childListeners.computeIfAbsent(path, p -> new ArrayList<>()).add(listener);
    }

    void write(String path, Object value) {
        Map<String, Map<String, Object>> before = new HashMap<>();
        Map<String, List<ChildEventListener>> listeners = new HashMap<>(childListeners);
        for (String watched : listeners.keySet()) {
            before.put(watched, children(read(watched)));
        }
        // Numbers keep the type Jackson gives them, so an int reads back as Integer, where the
        // real client gives Long.
        root = put(root, keys(path), 0, toTree(MAPPER.convertValue(value, Object.class)));
        for (Map.Entry<String, List<ChildEventListener>> entry : listeners.entrySet()) {
            Map<String, Object> old = before.get(entry.getKey());
            Map<String, Object> now = children(read(entry.getKey()));
            // Listeners run before write returns, unlike the real client, which raises events
            // later on the main thread.
            for (ChildEventListener listener : new ArrayList<>(entry.getValue())) {
                for (Map.Entry<String, Object> child : now.entrySet()) {
                    DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                    if (!old.containsKey(child.getKey())) {
                        listener.onChildAdded(snapshot, null);
                    } else if (!old.get(child.getKey()).equals(child.getValue())) {
                        listener.onChildChanged(snapshot, null);
                    }
                }
                for (Map.Entry<String, Object> child : old.entrySet()) {
                    if (!now.containsKey(child.getKey())) {
                        listener.onChildRemoved(new DataSnapshot(child.getKey(), child.getValue()));
                    }
                }
            }
        }
    }

    static String[] keys(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    /** A copy of node with value at keys[i..]; the stored maps are never changed in place. */
    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<>(children(node));
        Object child = put(copy.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            copy.remove(keys[i]);
        } else {
            copy.put(keys[i], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** Drops null values and empty maps, as the database keeps neither. */
    private static Object toTree(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> tree = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = toTree(entry.getValue());
            if (child != null) {
                tree.put(String.valueOf(entry.getKey()), child);
            }
        }
        return tree.isEmpty() ? null : tree;
    }
}
