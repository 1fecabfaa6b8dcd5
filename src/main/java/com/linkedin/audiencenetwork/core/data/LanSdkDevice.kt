/*
 * The device part of the client description.
 */
package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

@Serializable
data class LanSdkDevice(
    val osVersion: String,
    val platform: String,
    val osName: String,
    val model: String
)
