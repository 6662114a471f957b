/* Stand-in for the Firebase Realtime Database client: why a read was cancelled (the in-memory database never cancels). */
package com.google.firebase.database;

public class DatabaseError {
    public RuntimeException toException() {
        return new RuntimeException("cancelled");
    }
}
