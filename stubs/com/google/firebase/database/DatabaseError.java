// Stand-in for Firebase Realtime Database: the error passed to onCancelled (the in-memory database never cancels).
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
