/*
 * Caches the SDK's access token and fetches a new one from the token endpoint. The fetch posts the
 * client description as JSON through a NetworkService that has no AuthHttpInterceptor registered,
 * since that interceptor would refuse a request that has no token yet. A cached token is given out
 * only until its lifetime, counted from its timestamp, has passed. Each instance has its own
 * client session UUID.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.LinkedInAudienceNetworkConfig
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpMethod
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpRequestBody
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import dagger.Lazy
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

internal class AuthenticationServiceImpl(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    private val networkService: NetworkService,
    private val lanSdkDataProvider: Lazy<LanSdkDataProvider>,
    private val accessTokenBuilder: AccessTokenBuilder,
    private val clock: Clock
) : AuthenticationService {
    private val clientSessionUUID = UUID.randomUUID().toString()

    @Volatile
    private var cachedAccessToken: AccessToken? = null

    override val accessToken: AccessToken?
        get() = cachedAccessToken?.takeIf {
            clock.currentTimestamp.timestampInMillis < it.timestampInMillis + it.expiresInSeconds * 1000
        }

    override suspend fun fetchAccessToken(): AccessToken? = suspendCancellableCoroutine { continuation ->
        val request = HttpRequest(
            LinkedInAudienceNetworkConfig.accessTokenUrl,
            HttpMethod.POST,
            body = HttpRequestBody("application/json") { lanSdkDataProvider.get().lanSdkClientInJSONFormat }
        )
        networkService.sendRequest(request, JSONObject::class.java, object : HttpResponseListener<JSONObject> {
            override fun onSuccess(httpResponse: HttpResponse<JSONObject>) {
                val token = httpResponse.data?.let { accessTokenBuilder.build(it) } as AccessToken?
                token?.let { cachedAccessToken = it }
                continuation.resume(token)
            }

            override fun onFailure(errorMessage: String) {
                logger.warn("AuthenticationServiceImpl", { "Failed to fetch 'AccessToken': $errorMessage" })
                continuation.resume(null)
            }
        })
    }

    override fun revokeAccessToken() {
        cachedAccessToken = null
    }

    override fun getClientSessionUUID(): String = clientSessionUUID
}
