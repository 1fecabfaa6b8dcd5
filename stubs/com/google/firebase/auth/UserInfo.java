/*
 * Stand-in for Firebase Auth's UserInfo (a sign-in service that is not served here): one identity
 * of a user at one provider.
 */
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();

    String getUid();
}
