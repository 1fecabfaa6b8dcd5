/*
 * Holds the SDK's access token and the client session id.
 */
package com.linkedin.audiencenetwork.core.auth

interface AuthenticationService {
    /**
     * The cached token while it is still valid, else null.
     */
    val accessToken: AccessToken?

    /**
     * Fetches a new token from the server and caches it; returns it, or null when the fetch failed.
     */
    suspend fun fetchAccessToken(): AccessToken?

    fun revokeAccessToken()

    fun getClientSessionUUID(): String
}
