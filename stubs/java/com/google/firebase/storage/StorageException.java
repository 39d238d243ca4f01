// Replacement of Firebase's com.google.firebase.storage.StorageException for this build: why a
// storage task failed, with Firebase's error codes.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseException;

public class StorageException extends FirebaseException {
    public static final int ERROR_UNKNOWN = -13000;
    public static final int ERROR_OBJECT_NOT_FOUND = -13010;

    private final int errorCode;

    StorageException(int errorCode, String message, int httpResultCode) {
        super(message);
        this.errorCode = errorCode;
    }

    StorageException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    static StorageException notFound() {
        return new StorageException(ERROR_OBJECT_NOT_FOUND, "Object does not exist at location.", 404);
    }

    @NonNull
    @Override
    public String toString() {
        return "StorageException(" + errorCode + "): " + getMessage();
    }
}
