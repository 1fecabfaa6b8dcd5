/*
 * Stand-in for Firebase Auth's FirebaseAuth (a sign-in service that is not served here): holds the
 * one local signed-in user of the process. signInLocally is the stand-in's own entry, used by the
 * stand-in sign-in screen: it makes a user with a fresh Firebase uid and an identity at the chosen
 * provider with a uid of its own.
 */
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public FirebaseUser signInLocally(String providerId) {
        String firebaseUid = UUID.randomUUID().toString();
        List<UserInfo> providerData = new ArrayList<>();
        providerData.add(new LocalUserInfo("firebase", firebaseUid));
        providerData.add(new LocalUserInfo(providerId, providerId + "-" + UUID.randomUUID()));
        currentUser = new FirebaseUser(firebaseUid, providerData);
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    private static final class LocalUserInfo implements UserInfo {
        private final String providerId;
        private final String uid;

        LocalUserInfo(String providerId, String uid) {
            this.providerId = providerId;
            this.uid = uid;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public String getUid() {
            return uid;
        }
    }
}
