/*
 * Adds a bearer token to outgoing requests and reacts to unauthorized responses. On a request it
 * reads the cached token from the authentication service. When no token is cached, it launches a
 * background fetch and returns a false result whose message asks for a retry later. On a response,
 * a 401 revokes the cached token and starts a new fetch, so a later request can find a newly
 * cached one. The service is wrapped in Dagger's Lazy, so it is not created until the first get()
 * call.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptResult
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import dagger.Lazy
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This is HttpInterceptor for adding Auth details into Http request.
 */
internal class AuthHttpInterceptor
@Inject
constructor(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    private val authenticationService: Lazy<AuthenticationService>,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext
) : HttpInterceptor {

    override fun shouldIntercept(httpRequest: HttpRequest): Boolean {
        // Returning true unconditionally sends every request through intercept.
        return true
    }

    override fun intercept(httpRequest: HttpRequest): HttpInterceptResult {
        val accessToken = authenticationService.get().accessToken
        // the token value itself is masked so it never reaches the logs
        logger.debug("AuthHttpInterceptor", {
            "Intercepting network request: ${httpRequest.url} to add accessToken: ${accessToken?.let { "***" }}"
        })
        accessToken?.let { token ->
            httpRequest.headers["Authorization"] = "Bearer ${token.token}"
            logger.debug("AuthHttpInterceptor", {
                "httpRequest: $httpRequest"
            })
            return HttpInterceptResult(true, null)
        }

        // The fetch runs in a new scope on the IO context and is not awaited, so this call returns
        // at once. Each call made while no token is cached launches another fetch.
        CoroutineScope(ioCoroutineContext).launch { authenticationService.get().fetchAccessToken() }
        return HttpInterceptResult(
            false,
            "Failed to fetch 'AccessToken' from cache. Triggered the request to fetch 'AccessToken' from server, so retry this network request again after some time."
        )
    }

    override fun <T> intercept(httpResponse: HttpResponse<T>) {
        if (httpResponse.statusCode == 401) {
            logger.debug("AuthHttpInterceptor", {
                "Intercepting network response: $httpResponse to revoke accessToken"
            })
            authenticationService.get().revokeAccessToken()
            // The revoke runs synchronously before the fetch is launched, so the rejected token is
            // dropped before any replacement can be stored.
            CoroutineScope(ioCoroutineContext).launch { authenticationService.get().fetchAccessToken() }
        }
    }
}
