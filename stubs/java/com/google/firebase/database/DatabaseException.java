// Replacement of Firebase's com.google.firebase.database.DatabaseException for this build: the
// unchecked error of invalid paths, keys, values, queries and mappings.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public class DatabaseException extends RuntimeException {

    public DatabaseException(@NonNull String message) {
        super(message);
    }

    public DatabaseException(@NonNull String message, @NonNull Throwable cause) {
        super(message, cause);
    }
}
