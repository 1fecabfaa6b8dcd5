/*
 * Stand-in for Firebase Auth's FacebookAuthProvider (a sign-in service that is not served here):
 * only the provider id that the login code compares against.
 */
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";
}
