/*
 * Stand-in for Firebase Auth's FirebaseUser (a sign-in service that is not served here): a local
 * user with a Firebase uid, one identity per provider, and ID tokens issued locally that last an
 * hour. A token is kept until it expires or a refresh is forced.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FirebaseUser {
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private final String uid;
    private final List<UserInfo> providerData;
    private GetTokenResult tokenResult;

    FirebaseUser(String uid, List<UserInfo> providerData) {
        this.uid = uid;
        this.providerData = Collections.unmodifiableList(providerData);
    }

    public String getUid() {
        return uid;
    }

    public List<? extends UserInfo> getProviderData() {
        return providerData;
    }

    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        long nowSeconds = System.currentTimeMillis() / 1000;
        if (forceRefresh || tokenResult == null || tokenResult.getExpirationTimestamp() <= nowSeconds) {
            tokenResult = new GetTokenResult(UUID.randomUUID().toString(), nowSeconds + TOKEN_LIFETIME_SECONDS);
        }
        return Tasks.forResult(tokenResult);
    }
}
