package com.google.firebase.perf.network;

/**
 * Stand-in for Firebase Performance's connection instrumentation: the connection is used as it is.
 */
public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
