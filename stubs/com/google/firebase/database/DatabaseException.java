/*
 * Stand-in for com.google.firebase.database.DatabaseException (Firebase Realtime Database): a
 * value that cannot be written or read back as the asked type, or a DatabaseError as an
 * exception.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
