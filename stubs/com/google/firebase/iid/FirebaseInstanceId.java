// Stand-in for Firebase's FirebaseInstanceId: getInstance() and getToken(). The token is a
// random id made once per process; no Firebase server issues it.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * The token here is never null, while Firebase may return null before a token has been issued.
     */
    public String getToken() {
        return token;
    }
}
