/*
 * Assembles the client description that the SDK sends, covering the publisher, the device and the
 * session, and serializes it to JSON. Each getter builds a new object on every read. lanSdkClient
 * combines the session UUID from the authentication service with lanSdkDevice and lanSdkPublisher,
 * and lanSdkPublisher in turn wraps mobilePublisher. Nothing is cached, so the device fields and
 * the UUID reflect the moment of each call.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import android.os.Build
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkClient
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.data.LanSdkDevice
import com.linkedin.audiencenetwork.core.data.LanSdkPublisher
import com.linkedin.audiencenetwork.core.data.MobilePublisher
import javax.inject.Inject
import kotlinx.serialization.json.Json

/**
 * Implementation of [LanSdkDataProvider]
 *
 * @property[clientAppId] The client application ID
 */
internal class LanSdkDataProviderImpl
@Inject
constructor(
    @SdkProperty("CLIENT_APPLICATION_ID") private val clientAppId: String,
    @SdkProperty("CLIENT_VERSION") private val clientVersion: String,
    @SdkProperty("LAN_SDK_VERSION") private val lanSdkVersion: String,
    private val authenticationService: AuthenticationService
) : LanSdkDataProvider {

    override val mobilePublisher: MobilePublisher
        get() {
            // Only the part before the first hyphen is kept, so "2.1.0-beta" gives "2.1.0". A
            // version with no hyphen passes through whole.
            val sdkVersion = lanSdkVersion.split("-")[0]
            return MobilePublisher(clientVersion, sdkVersion, clientAppId)
        }

    override val lanSdkPublisher: LanSdkPublisher
        get() {
            return LanSdkPublisher(mobilePublisher)
        }

    override val lanSdkDevice: LanSdkDevice
        get() {
            var model = Build.MODEL
            // If either MODEL or BRAND equals "UNKNOWN", the model collapses to the lowercase
            // "unknown".
            if (model != "UNKNOWN") {
                var manufacturer = Build.BRAND
                if (manufacturer != "UNKNOWN") {
                    /**
                     * Since, Build.MODEL already contains manufacturer in most cases, it is required to check if it's contains manufacturer name, if it's not preset then add manufacturer to model.
                     */
                    if (!model.contains(
                            manufacturer,
                            ignoreCase = true
                        )
                    ) {
                        // For example, BRAND "google" with MODEL "Pixel 7" becomes "Google Pixel
                        // 7", while MODEL "Samsung SM-G991B" with BRAND "samsung" is left
                        // unchanged because the check ignores case.
                        manufacturer = manufacturer.replaceFirstChar { char ->
                            char.titlecase()
                        }
                        model = "$manufacturer $model"
                    }
                } else {
                    model = "unknown"
                }
            } else {
                model = "unknown"
            }

            return LanSdkDevice(
                Build.VERSION.SDK_INT.toString(),
                "ANDROID",
                "Android OS",
                model
            )
        }

    override val lanSdkClient: LanSdkClient
        get() {
            val uuid = authenticationService.getClientSessionUUID()
            return LanSdkClient(uuid, lanSdkDevice, lanSdkPublisher)
        }

    override val lanSdkClientInJSONFormat: String
        get() {
            // Reads lanSdkClient, so each call fetches the session UUID again and rebuilds the
            // device and publisher objects.
            return Json.encodeToString(LanSdkClient.serializer(), lanSdkClient)
        }
}
