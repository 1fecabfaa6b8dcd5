/*
 * The publishing app: its version, the SDK version it ships, and its application id.
 */
package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

@Serializable
data class MobilePublisher(
    val clientVersion: String,
    val sdkVersion: String,
    val clientAppId: String
)
