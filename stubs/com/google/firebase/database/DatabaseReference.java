/* Stand-in for the Firebase Realtime Database client: a path in the in-memory FirebaseDatabase. */
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = String.join("/", FirebaseDatabase.keys(path));
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    public void setValue(Object value) {
        database.write(path, value);
    }

    /**
     * Calls the listener before returning, unlike the real client, which answers later on the main
     * thread.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        String[] keys = FirebaseDatabase.keys(path);
        listener.onDataChange(new DataSnapshot(keys.length == 0 ? null : keys[keys.length - 1], database.read(path)));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildEventListener(path, listener);
        return listener;
    }
}
