/*
 * What both NetworkService implementations share: the registered interceptors, run on every
 * request before it is sent and on every response, the injected dependencies, and answering the
 * caller's listener on the main coroutine context.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptResult
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal abstract class BaseNetworkService(
    private val mainCoroutineContext: CoroutineContext
) : NetworkService {
    private val interceptors = CopyOnWriteArrayList<HttpInterceptor>()
    private lateinit var exceptionHandler: LiUncaughtExceptionHandler
    protected lateinit var logger: Logger
    private lateinit var mutex: Mutex

    protected fun setDependencies(exceptionHandler: LiUncaughtExceptionHandler, logger: Logger, mutex: Mutex) {
        this.exceptionHandler = exceptionHandler
        this.logger = logger
        this.mutex = mutex
    }

    override fun addInterceptor(interceptor: HttpInterceptor) {
        interceptors.add(interceptor)
    }

    /**
     * Runs every interceptor whose shouldIntercept is true, in registration order, and returns the
     * first refusal, or null when the request may be sent. The shared mutex is held meanwhile, so
     * requests wait until the SDK's stores have finished initializing.
     */
    protected suspend fun interceptRequest(request: HttpRequest): HttpInterceptResult? = mutex.withLock {
        interceptors.filter { it.shouldIntercept(request) }
            .firstNotNullOfOrNull { interceptor -> interceptor.intercept(request).takeUnless { it.success } }
    }

    protected fun <T> interceptResponse(response: HttpResponse<T>) {
        interceptors.forEach { it.intercept(response) }
    }

    /**
     * Sends a request whose interceptors all let it through; a refusal goes to onFailure.
     */
    protected fun <T> launchRequest(
        context: CoroutineContext,
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        send: suspend () -> Unit
    ) {
        CoroutineScope(context + exceptionHandler).launch {
            val refusal = interceptRequest(request)
            if (refusal != null) {
                logger.debug("NetworkService", { "Request to ${request.url} refused: ${refusal.message}" })
                onMain(listener).onFailure(refusal.message ?: "The request was refused by an interceptor.")
            } else {
                send()
            }
        }
    }

    /**
     * Wraps the listener so that each answer is given on the main coroutine context.
     */
    protected fun <T> onMain(listener: HttpResponseListener<T>) = object : HttpResponseListener<T> {
        override fun onSuccess(httpResponse: HttpResponse<T>) {
            CoroutineScope(mainCoroutineContext + exceptionHandler).launch { listener.onSuccess(httpResponse) }
        }

        override fun onFailure(errorMessage: String) {
            CoroutineScope(mainCoroutineContext + exceptionHandler).launch { listener.onFailure(errorMessage) }
        }
    }
}
