/*
 * Joins the SDK's real classes the way the SDK does: one key-value store, a network service for
 * the authentication service's own token fetches, and a network service with AuthHttpInterceptor
 * registered for everything else. The main coroutine context posts to Android's main looper, which
 * awaitOnMain drives while a caller waits.
 */
package com.linkedin.audiencenetwork

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.LinkedInAudienceNetworkConfig
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.SystemClock
import com.linkedin.audiencenetwork.core.internal.auth.AccessTokenBuilder
import com.linkedin.audiencenetwork.core.internal.auth.AuthHttpInterceptor
import com.linkedin.audiencenetwork.core.internal.auth.AuthenticationServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.LanSdkDataProviderImpl
import com.linkedin.audiencenetwork.core.internal.logging.AndroidLogger
import com.linkedin.audiencenetwork.core.internal.persistence.KeyValueStoreImpl
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.networking.NetworkServiceProvider
import dagger.Lazy
import java.util.concurrent.Executor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.robolectric.Shadows.shadowOf

/**
 * Properties and the init block run in the order written, so the config is set before the first
 * network service is created and keeps the flag chosen here.
 */
internal class ExampleSdk(private val context: Context, tokenUrl: String, httpURLConnectionEnabled: Boolean) {
    val logger = AndroidLogger()
    val exceptionHandler = LiUncaughtExceptionHandler(logger)
    val ioContext = Dispatchers.IO + exceptionHandler
    /**
     * Each task is posted to the main looper's Handler, so it waits in that queue until something
     * drives the looper, as awaitOnMain does.
     */
    private val mainContext = Executor { Handler(Looper.getMainLooper()).post(it) }.asCoroutineDispatcher()
    val clock = SystemClock()
    /**
     * The store and every network service built here share this one Mutex and this one Gson.
     */
    private val mutex = Mutex()
    private val gson = Gson()

    init {
        // These are global config values, so the most recent ExampleSdk sets them for every
        // service created afterwards, including those of other instances.
        LinkedInAudienceNetworkConfig.httpURLConnectionEnabled = httpURLConnectionEnabled
        LinkedInAudienceNetworkConfig.accessTokenUrl = tokenUrl
    }

    val keyValueStore = KeyValueStoreImpl(context, "core", logger, ioContext, exceptionHandler, mutex, gson)

    /**
     * Each call builds a new service and injects the shared handler, logger, mutex and clock; the
     * TelemetryService is an object with no overrides, so every member keeps the interface's
     * default.
     */
    fun createNetworkService(): NetworkService =
        NetworkServiceProvider.createNetworkService(context, gson, Dispatchers.Default, mainContext, ioContext).also {
            NetworkServiceProvider.inject(it, exceptionHandler, logger, object : TelemetryService {}, mutex, clock)
        }

    /**
     * lateinit breaks the cycle between the authentication service and the data provider. Invoking
     * the Lazy before lanSdkDataProvider is initialized throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dataProvider: LanSdkDataProviderImpl
    /**
     * This service's network service is created here, and AuthHttpInterceptor is added only to the
     * later networkService, never to this one.
     */
    val authenticationService = AuthenticationServiceImpl(
        logger, createNetworkService(), Lazy { dataProvider }, AccessTokenBuilder(logger, clock), clock
    )
    val lanSdkDataProvider = LanSdkDataProviderImpl("com.example.app", "1.0", "2.1.0-beta", authenticationService)
        .also { dataProvider = it }
    val authHttpInterceptor = AuthHttpInterceptor(logger, Lazy { authenticationService }, ioContext)
    /**
     * The interceptor is added after creation, so every request sent through this service passes
     * through it.
     */
    val networkService = createNetworkService().also { it.addInterceptor(authHttpInterceptor) }
}

/**
 * Runs the block off the main thread and drives the main looper until it is done.
 */
internal fun <T> awaitOnMain(block: suspend () -> T): T {
    // The block runs on an IO thread so it can block or sleep while this thread keeps idling the
    // main looper.
    val deferred = CoroutineScope(Dispatchers.IO).async { block() }
    // The limit is 20,000 ms; once it passes, check throws IllegalStateException with the message
    // "timed out".
    val deadline = System.currentTimeMillis() + 20_000
    while (!deferred.isCompleted) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // idle runs the tasks waiting on the main looper, including those posted through
        // mainContext, so callbacks the block waits for can run.
        shadowOf(Looper.getMainLooper()).idle()
        // A short pause between polls keeps the loop from spinning.
        Thread.sleep(5)
    }
    // The deferred has already completed, so runBlocking returns at once with its value or
    // rethrows its exception.
    return runBlocking { deferred.await() }
}

/**
 * Sends the request and gives back the HttpResponse, or the failure message as a String.
 */
internal fun <T> NetworkService.sendAndWait(request: HttpRequest, responseClass: Class<T>): Any? = awaitOnMain {
    // Either outcome completes the deferred, which is why the result type is Any?: callers cast to
    // HttpResponse or read it as a String.
    val result = CompletableDeferred<Any?>()
    sendRequest(request, responseClass, object : HttpResponseListener<T> {
        override fun onSuccess(httpResponse: HttpResponse<T>) {
            result.complete(httpResponse)
        }

        override fun onFailure(errorMessage: String) {
            // A failure is returned as a value instead of thrown, so tests can inspect the
            // message.
            result.complete(errorMessage)
        }
    })
    // Suspends until one callback completes the result; if neither runs, awaitOnMain times out
    // after 20 seconds.
    result.await()
}
