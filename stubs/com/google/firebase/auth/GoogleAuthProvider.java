/*
 * Stand-in for Firebase Auth's GoogleAuthProvider (a sign-in service that is not served here):
 * only the provider id that the login code compares against.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";
}
