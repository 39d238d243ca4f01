// Replacement of Firebase's com.google.firebase.database.ServerValue for this build: the
// placeholder that a write replaces by the current time in milliseconds.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    @NonNull
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
