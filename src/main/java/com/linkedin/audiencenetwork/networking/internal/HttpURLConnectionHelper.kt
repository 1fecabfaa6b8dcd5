/*
 * Writes an HttpRequest onto an HttpURLConnection and turns the reply into an HttpResponse for a
 * listener. Callers apply addFieldsInRequest first, then handleNetworkResponse. That method checks
 * the status code, gathers the headers, reads the whole body as text and converts it to the
 * requested class before calling onSuccess; any non-200 code goes to onFailure instead.
 * IOException and JSONException from reading or parsing are not caught here and reach the caller.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * HttpURLConnectionHelper contains helper methods to prepare network requests
 * and process network responses.
 */
internal object HttpURLConnectionHelper {
    /**
     * Keeps one value per header name and drops the null key, which HttpURLConnection uses for the
     * status line.
     */
    private fun getResponseHeaders(connection: HttpURLConnection): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        connection.headerFields.entries
            .filter { it.key != null }
            .forEach { entry ->
                entry.value.forEach {
                    // A later value overwrites an earlier one, so when a reply has two Set-Cookie
                    // values only the second is kept.
                    headers[entry.key] = it
                }
            }
        return headers
    }

    /**
     * Convert [HttpURLConnection] to response object. If the class type [Class<T>] is String,
     * response body within HTTP Response is parsed and returned as a String.
     * If the class type is JSONObject, response body is parsed as a JSONObject.
     * If the class type [Class<T>] extends [DataModel], then parse the response using Gson.
     * If the class type [Class<T>] is a ByteArray, the response body is returned as bytes.
     * Otherwise (e.g. for [InputStream]) the response is returned as a ByteArrayInputStream.
     *
     * @hide
     */
    @Throws(IOException::class, JSONException::class)
    private fun <T> parseNetworkResponse(
        connection: HttpURLConnection,
        responseClass: Class<T>,
        gson: Gson?,
        logger: Logger?,
    ): T? {
        val stringBuilder = StringBuilder("")
        // readLine strips line terminators, so a body with the two lines a and b is collected as
        // ab.
        BufferedReader(InputStreamReader(connection.inputStream)).use {
            while (true) {
                val readLine = it.readLine() ?: break
                stringBuilder.append(readLine)
            }
        }

        val stringResponse: String = stringBuilder.toString()
        return when {
            // isInstance on a sample String also matches supertypes, so a request for Any or
            // CharSequence takes this branch and gets the text.
            responseClass.isInstance(String()) -> {
                logger?.debug("HttpURLConnectionHelper", { "Parsing response as String" })
                stringResponse as T
            }
            responseClass.isInstance(JSONObject()) -> {
                logger?.debug("HttpURLConnectionHelper", { "Parsing response as JSONObject" })
                // An empty body gives null data instead of a JSONException, while non-empty text
                // that is not valid JSON throws.
                if (stringResponse.isNotEmpty()) JSONObject(stringResponse) as T else null
            }
            DataModel::class.java.isAssignableFrom(responseClass) -> {
                logger?.debug("HttpURLConnectionHelper", {
                    "Parsing response as ${responseClass.simpleName} data model"
                })
                // Without a Gson instance, this branch yields null data.
                gson?.fromJson(stringResponse, responseClass)
            }
            ByteArray::class.java.isAssignableFrom(responseClass) -> {
                logger?.debug("HttpURLConnectionHelper", { "Parsing response as ByteArray" })
                // Kotlin's toByteArray encodes the text as UTF-8.
                return stringResponse.toByteArray() as T
            }
            else -> {
                logger?.debug("HttpURLConnectionHelper", { "Parsing response as ByteArrayInputStream" })
                // Reached for any other class, such as InputStream, which gets a stream over the
                // UTF-8 bytes of the text.
                ByteArrayInputStream(stringResponse.toByteArray()) as T
            }
        }
    }

    /**
     * Add fields in the [HttpRequest] in [HttpURLConnection].
     */
    @Throws(IOException::class)
    fun addFieldsInRequest(
        connection: HttpURLConnection,
        request: HttpRequest
    ) {
        // The method and headers are set before the output stream is opened, because
        // HttpURLConnection rejects request properties once it is connected.
        connection.requestMethod = request.method.toString()
        request.headers.forEach {
            connection.setRequestProperty(it.key, it.value)
        }
        // The body comes from running the content block. If the request has no body, nothing is
        // written.
        val body = request.body?.contentBlock?.invoke()

        if (body != null) {
            connection.outputStream.use { outputStream ->
                BufferedWriter(OutputStreamWriter(outputStream)).use { writer ->
                    writer.write(body)
                    // Flushing pushes the buffered text to the connection's stream before the use
                    // blocks close the writer and the stream.
                    writer.flush()
                }
            }
        }
    }

    /**
     * Handles the [HttpURLConnection] response as a [T] generic class.
     * If the response from the call is successful then parse the input stream into response of
     * type [T] object and then call onSuccess method of [HttpResponseListener].
     * If the call is unsuccessful then invoke onFailure call for the listener.
     *
     * @param[connection] [HttpURLConnection] opened to an endpoint.
     * @param[responseClass] [Class<T>] containing the class of generic parameter.
     * @param[responseListener] [HttpResponseListener<T>] returns an [HttpResponse] object
     * of the type managed by the HttpURLConnection on a successful request or return an error
     * string if the request fails.
     * @param[gson] [Gson] object to parse network response string to an [Class<T>].
     * @param[logger] [Logger] for the HttpURLConnection.
     * @hide
     */
    @Throws(IOException::class, JSONException::class)
    fun <T> handleNetworkResponse(
        connection: HttpURLConnection,
        responseClass: Class<T>,
        responseListener: HttpResponseListener<T>,
        gson: Gson?,
        logger: Logger?,
    ) {
        // Only exactly 200 counts as success, so 201 or 204, for example, go to onFailure. The
        // first responseCode access sends the request, and later accesses return the same code.
        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            val statusCode = connection.responseCode
            val headers = getResponseHeaders(connection)
            // If parsing throws, neither listener method is called.
            val response: T? = parseNetworkResponse(
                connection,
                responseClass,
                gson,
                logger
            )
            responseListener.onSuccess(
                HttpResponse(
                    statusCode = statusCode,
                    headers = headers,
                    data = response
                )
            )
        } else {
            // The error body is not read, and the message only reports the code, for example
            // "Received status code 404 instead of 200."
            responseListener.onFailure(
                "Something went wrong. " +
                    "Received status code ${connection.responseCode} instead of " +
                    "${HttpURLConnection.HTTP_OK}."
            )
        }
    }
}
