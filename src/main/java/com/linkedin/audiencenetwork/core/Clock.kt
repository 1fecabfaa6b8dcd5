/*
 * Gives the current time to the SDK, so that time-dependent code (such as token expiry) can be
 * driven by one source.
 */
package com.linkedin.audiencenetwork.core

interface Clock {
    val currentTimestamp: Timestamp
}

data class Timestamp(val timestampInMillis: Long)
