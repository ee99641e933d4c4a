// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid): without Google Play services no token is ever issued.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The push token, or null while none has been issued, which here is always. */
    public String getToken() {
        return null;
    }
}
