/*
 * Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database): why a
 * listener was cancelled. The in-memory database has no access rules, so it cancels none.
 */
package com.google.firebase.database;

import android.support.annotation.NonNull;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    @NonNull
    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
