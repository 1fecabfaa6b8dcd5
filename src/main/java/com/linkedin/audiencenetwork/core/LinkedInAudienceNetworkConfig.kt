/*
 * Process-wide settings of the SDK.
 */
package com.linkedin.audiencenetwork.core

object LinkedInAudienceNetworkConfig {
    /**
     * When on, network services are built on HttpURLConnection; when off, on Volley.
     */
    @Volatile
    var httpURLConnectionEnabled: Boolean = false

    /**
     * The endpoint that issues access tokens for the authentication service.
     */
    @Volatile
    var accessTokenUrl: String = "http://127.0.0.1:8080/token"
}
