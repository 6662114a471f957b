/* Stand-in for the Firebase Realtime Database client: takes one read of a path. */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
