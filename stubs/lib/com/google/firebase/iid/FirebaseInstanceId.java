// Stand-in for Firebase instance id (no served Firebase works with this app): only the members this app calls.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /**
     * Firebase keeps its token across restarts; this one is new for each process.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    // This installation's token, made once per process.
    public String getToken() {
        return token;
    }
}
