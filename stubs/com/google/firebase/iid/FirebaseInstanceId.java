// Stand-in for Firebase's instance id: no token is issued without Google Play services and a
// Firebase project, so getToken answers null, as the real client does before it has one.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
