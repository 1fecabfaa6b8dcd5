/*
 * A bearer token, its lifetime in seconds, and the time in milliseconds at which it was issued.
 */
package com.linkedin.audiencenetwork.core.auth

import com.linkedin.audiencenetwork.core.data.DataModel

data class AccessToken(
    val token: String,
    val expiresInSeconds: Long,
    val timestampInMillis: Long
) : DataModel
