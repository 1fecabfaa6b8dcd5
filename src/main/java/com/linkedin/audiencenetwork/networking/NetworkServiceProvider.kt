/*
 * Picks the NetworkService used for requests and hands it its dependencies. createNetworkService
 * returns an HttpURLConnection-based service when the config flag is on, and a Volley-based one
 * otherwise. Callers then pass the returned instance to inject, which gives it only the
 * dependencies its concrete type accepts.
 */
package com.linkedin.audiencenetwork.networking

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.LinkedInAudienceNetworkConfig
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.networking.internal.HttpURLConnectionServiceImpl
import com.linkedin.audiencenetwork.networking.internal.VolleyNetworkServiceImpl
import kotlinx.coroutines.sync.Mutex
import kotlin.coroutines.CoroutineContext

internal object NetworkServiceProvider {
    fun createNetworkService(
        appContext: Context,
        gson: Gson,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext
    ): NetworkService {
        // The flag is read on each call, so changing it affects only services created afterwards.
        if (LinkedInAudienceNetworkConfig.httpURLConnectionEnabled) {
            return HttpURLConnectionServiceImpl(gson, mainCoroutineContext, ioCoroutineContext)
        }
        // Only the Volley service takes the app context and the default context. Its coroutine
        // contexts are passed in default, io, main order, unlike the main, io order used above.
        return VolleyNetworkServiceImpl(
            appContext,
            gson,
            defaultCoroutineContext,
            ioCoroutineContext,
            mainCoroutineContext,
        )
    }

    fun inject(
        networkService: NetworkService,
        exceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        telemetryService: TelemetryService,
        mutex: Mutex,
        clock: Clock
    ) {
        // Any other NetworkService implementation matches neither branch and receives nothing.
        when (networkService) {
            is HttpURLConnectionServiceImpl -> {
                networkService.inject(exceptionHandler, logger, mutex)
            }
            is VolleyNetworkServiceImpl -> {
                networkService.inject(exceptionHandler, logger, telemetryService, mutex, clock)
            }
        }
    }
}
