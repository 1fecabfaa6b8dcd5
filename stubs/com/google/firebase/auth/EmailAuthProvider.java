/*
 * Stand-in for Firebase Auth's EmailAuthProvider (a sign-in service that is not served here):
 * only the provider id that the login code compares against.
 */
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static final String PROVIDER_ID = "password";
}
