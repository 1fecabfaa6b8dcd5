/*
 * The publisher part of the client description.
 */
package com.linkedin.audiencenetwork.core.data

import kotlinx.serialization.Serializable

@Serializable
data class LanSdkPublisher(val mobilePublisher: MobilePublisher)
