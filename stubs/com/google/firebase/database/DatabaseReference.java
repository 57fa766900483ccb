// Stand-in for Firebase Realtime Database's DatabaseReference: a path into the in-memory tree of
// FirebaseDatabase. Paths are checked as the real library does ('.', '#', '$', '[', ']' and
// control characters throw DatabaseException); slashes separate levels. getValue() is the
// stand-in's synchronous read for tests (the real library reads through listeners).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DatabaseReference {

    private static final Pattern INVALID_PATH = Pattern.compile("[\\[\\].#$\\u0000-\\u001F\\u007F]");

    private final FirebaseDatabase database;
    private final String[] keys;

    DatabaseReference(FirebaseDatabase database, String[] keys) {
        this.database = database;
        this.keys = keys;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, keys(keys, pathString));
    }

    /** Overwrites this location with value (a String, Boolean, ...); null removes it. */
    public void setValue(Object value) {
        database.write(keys, value);
    }

    /** The value stored here: a leaf value, a Map of key to child for a node, or null. */
    public Object getValue() {
        return database.read(keys);
    }

    /** parent followed by the non-empty segments of path. */
    static String[] keys(String[] parent, String path) {
        if (INVALID_PATH.matcher(path).find()) {
            throw new DatabaseException("Invalid Firebase Database path: " + path
                    + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
        }
        List<String> keys = new ArrayList<String>();
        for (String key : parent) keys.add(key);
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(key);
        }
        return keys.toArray(new String[0]);
    }
}
