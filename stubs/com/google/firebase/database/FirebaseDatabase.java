// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory tree per process,
// with no server and no FirebaseApp. Nodes are Maps from key to child; leaves hold the value
// written. Writes overwrite, and writing null removes the node and any parents left empty.
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private Object root;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.keys(new String[0], path));
    }

    synchronized void write(String[] keys, Object value) {
        root = write(root, keys, 0, value);
    }

    synchronized Object read(String[] keys) {
        Object node = root;
        for (String key : keys) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Returns node with value put at keys[i..], or null where nothing is left. */
    @SuppressWarnings("unchecked")
    private static Object write(Object node, String[] keys, int i, Object value) {
        // value is kept as given: an empty Map stays an empty node and objects are not converted,
        // whereas Firebase keeps no empty nodes and serialises beans to maps.
        if (i == keys.length) return value;
        Map<String, Object> map = node instanceof Map
                ? (Map<String, Object>) node : new LinkedHashMap<String, Object>();
        Object child = write(map.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            map.remove(keys[i]);
        } else {
            map.put(keys[i], child);
        }
        return map.isEmpty() ? null : map;
    }
}
