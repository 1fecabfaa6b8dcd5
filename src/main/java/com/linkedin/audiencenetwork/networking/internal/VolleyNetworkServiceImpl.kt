/*
 * The NetworkService built on a Volley RequestQueue. The interceptors run on the default context,
 * then the request joins the queue; Volley's worker threads send it and its responses come back on
 * the main thread, where a 200 goes to onSuccess and anything else to onFailure. Each response's
 * status reaches the interceptors. Volley's cache and retries are off, so each call sends the
 * request exactly once.
 */
package com.linkedin.audiencenetwork.networking.internal

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpMethod
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import java.io.ByteArrayInputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex
import org.json.JSONException
import org.json.JSONObject

internal class VolleyNetworkServiceImpl(
    appContext: Context,
    private val gson: Gson,
    private val defaultCoroutineContext: CoroutineContext,
    ioCoroutineContext: CoroutineContext,
    mainCoroutineContext: CoroutineContext
) : BaseNetworkService(mainCoroutineContext) {

    /**
     * The queue is created on first use, when the first request is added, so constructing the
     * service does not start Volley's threads.
     */
    private val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(appContext) }
    private lateinit var clock: Clock

    /**
     * Must run before sendRequest, because clock is lateinit and is read when each request is
     * queued and again when it is delivered.
     */
    fun inject(
        exceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        telemetryService: TelemetryService,
        mutex: Mutex,
        clock: Clock
    ) {
        setDependencies(exceptionHandler, logger, mutex)
        this.clock = clock
    }

    override fun <T> sendRequest(request: HttpRequest, responseClass: Class<T>, listener: HttpResponseListener<T>) {
        // Interception runs on the default context under the mutex; the request is queued only if
        // no interceptor refuses it, stamped with the clock's time for the delay logged on
        // delivery.
        launchRequest(defaultCoroutineContext, request, listener) {
            requestQueue.add(VolleyRequest(request, responseClass, listener, clock.currentTimestamp.timestampInMillis))
        }
    }

    /**
     * An inner class, so it can use the service's logger, clock, gson and interceptResponse; the
     * raw listener suffices because Volley calls the error listener and deliverResponse on the
     * main thread.
     */
    private inner class VolleyRequest<T>(
        private val request: HttpRequest,
        private val responseClass: Class<T>,
        private val listener: HttpResponseListener<T>,
        private val startMillis: Long
    ) : Request<HttpResponse<T>>(
        if (request.method == HttpMethod.POST) Method.POST else Method.GET,
        request.url,
        Response.ErrorListener { error ->
            val statusCode = error.networkResponse?.statusCode
            /**
             * Only errors that carry a network response reach the interceptors; timeouts and
             * connection failures have none, so statusCode is null and the message reads "status
             * code null".
             */
            statusCode?.let { interceptResponse(HttpResponse(it, error.networkResponse.headers ?: emptyMap(), null)) }
            listener.onFailure("Something went wrong. Received status code $statusCode instead of 200: $error")
        }
    ) {
        init {
            setShouldCache(false)
            // Zero retries with backoff multiplier 1 mean that a request which times out fails
            // after a single attempt instead of being resent.
            retryPolicy = DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 1f)
        }

        // The request's own map is used, including any headers the interceptors added before the
        // request was queued.
        override fun getHeaders(): Map<String, String> = request.headers

        override fun getBodyContentType(): String = request.body?.contentType ?: super.getBodyContentType()

        // The body lambda runs here, on a Volley network thread while sending, not when the
        // request was built; a request with no body sends none.
        override fun getBody(): ByteArray? = request.body?.contentBlock?.invoke()?.toByteArray()

        // Volley calls this on a worker thread and only for 2xx statuses; a JSONException from
        // parse becomes a ParseError, which reaches the error listener.
        override fun parseNetworkResponse(response: NetworkResponse): Response<HttpResponse<T>> {
            return try {
                val httpResponse = HttpResponse(response.statusCode, response.headers ?: emptyMap(), parse(response.data))
                Response.success(httpResponse, HttpHeaderParser.parseCacheHeaders(response))
            } catch (e: JSONException) {
                Response.error(com.android.volley.ParseError(e))
            }
        }

        /**
         * The body as the requested class: String and JSONObject from its UTF-8 text (an empty
         * body gives a null JSONObject), a DataModel through Gson, ByteArray as is, and any other
         * class as an InputStream over the bytes.
         */
        @Suppress("UNCHECKED_CAST")
        private fun parse(data: ByteArray): T? {
            val text = String(data, Charsets.UTF_8)
            return when {
                // isInstance on a fresh String also matches its supertypes, so asking for Any or
                // CharSequence returns the text and never reaches the later branches.
                responseClass.isInstance(String()) -> text as T
                // An empty body, for example from a 204, gives null data instead of a parse error.
                responseClass.isInstance(JSONObject()) -> if (text.isNotEmpty()) JSONObject(text) as T else null
                DataModel::class.java.isAssignableFrom(responseClass) -> gson.fromJson(text, responseClass)
                // A ByteArray request returns the raw bytes without decoding them.
                ByteArray::class.java.isAssignableFrom(responseClass) -> data as T
                else -> ByteArrayInputStream(data) as T
            }
        }

        override fun deliverResponse(response: HttpResponse<T>) {
            logger.debug("VolleyNetworkServiceImpl", {
                "Response ${response.statusCode} from ${request.url} after " +
                    "${clock.currentTimestamp.timestampInMillis - startMillis} ms"
            })
            // The interceptors see every delivered response before the listener is answered.
            interceptResponse(response)
            // Only an exact 200 counts as success: a 201 or a 204 passes parsing but is reported
            // through onFailure.
            if (response.statusCode == 200) {
                listener.onSuccess(response)
            } else {
                listener.onFailure("Something went wrong. Received status code ${response.statusCode} instead of 200.")
            }
        }
    }
}
