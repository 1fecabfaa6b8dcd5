/*
 * The NetworkService built on HttpURLConnection. Each request runs on the IO context: the
 * interceptors, then HttpURLConnectionHelper writes the request and reads the response inside
 * HttpURLConnectionExtensions.use, which disconnects afterwards. The listener is answered on the
 * main context; an IOException or JSONException becomes onFailure.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.networking.internal.HttpURLConnectionExtensions.use
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex
import org.json.JSONException

internal class HttpURLConnectionServiceImpl(
    private val gson: Gson,
    mainCoroutineContext: CoroutineContext,
    private val ioCoroutineContext: CoroutineContext
) : BaseNetworkService(mainCoroutineContext) {

    /**
     * Must be called before the first sendRequest, since it fills the lateinit exception handler,
     * logger and mutex; launchRequest reads the exception handler as soon as it is called.
     */
    fun inject(exceptionHandler: LiUncaughtExceptionHandler, logger: Logger, mutex: Mutex) {
        setDependencies(exceptionHandler, logger, mutex)
    }

    override fun <T> sendRequest(request: HttpRequest, responseClass: Class<T>, listener: HttpResponseListener<T>) {
        // The main-context wrapper is built once and shared by the helper and both catch blocks;
        // launchRequest gets the raw listener because it wraps refusals itself.
        val mainListener = onMain(listener)
        // The block runs on the IO context only after every interceptor has let the request
        // through; the shared mutex is held during interception and released before the connection
        // opens.
        launchRequest(ioCoroutineContext, request, listener) {
            try {
                (URL(request.url).openConnection() as HttpURLConnection).use { connection ->
                    connection.doOutput = request.body != null
                    request.body?.let { connection.setRequestProperty("Content-Type", it.contentType) }
                    // Request fields must be set before responseCode is read on the next line,
                    // because reading it sends the request and commits the connection, after which
                    // header or body changes are refused.
                    HttpURLConnectionHelper.addFieldsInRequest(connection, request)
                    // Interceptors see only the status here: the headers map is empty and the data
                    // is null.
                    interceptResponse(HttpResponse(connection.responseCode, emptyMap(), null))
                    HttpURLConnectionHelper.handleNetworkResponse(connection, responseClass, mainListener, gson, logger)
                }
            } catch (e: IOException) {
                // An IOException covers opening, writing and reading; it is logged and its text
                // reaches onFailure on the main context.
                logger.warn("HttpURLConnectionServiceImpl", { "Request to ${request.url} failed" }, e)
                mainListener.onFailure("Request failed: $e")
            } catch (e: JSONException) {
                // Exceptions of any other type are not turned into onFailure here; they leave the
                // coroutine and go to its exception handler.
                logger.warn("HttpURLConnectionServiceImpl", { "Response from ${request.url} is not JSON" }, e)
                mainListener.onFailure("Response could not be parsed: $e")
            }
        }
    }
}
