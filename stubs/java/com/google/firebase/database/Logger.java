// Replacement of Firebase's com.google.firebase.database.Logger for this build: only the log
// levels that FirebaseDatabase.setLogLevel takes.
package com.google.firebase.database;

public interface Logger {

    enum Level {
        DEBUG,
        INFO,
        WARN,
        ERROR,
        NONE
    }
}
