/*
 * Describes this client (publisher, device and session) to the SDK's servers.
 */
package com.linkedin.audiencenetwork.core.data

interface LanSdkDataProvider {
    val mobilePublisher: MobilePublisher
    val lanSdkPublisher: LanSdkPublisher
    val lanSdkDevice: LanSdkDevice
    val lanSdkClient: LanSdkClient
    val lanSdkClientInJSONFormat: String
}
