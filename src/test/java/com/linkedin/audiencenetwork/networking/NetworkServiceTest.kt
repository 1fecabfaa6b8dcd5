/*
 * Runs every network-service check against both implementations NetworkServiceProvider can create,
 * HttpURLConnectionServiceImpl and VolleyNetworkServiceImpl, each talking to a local JDK
 * HttpServer. The checks cover a plain 200 answer, and a 404 that goes to onFailure while its
 * status still reaches interceptors. They also cover an interceptor that refuses a request, a
 * header added by an interceptor reaching the server together with a POST body, and one body
 * parsed into five target classes. RecordingInterceptor both edits requests and records response
 * status codes. sendAndWait turns each reply into an HttpResponse or a failure String.
 */
package com.linkedin.audiencenetwork.networking

import com.linkedin.audiencenetwork.ExampleSdk
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.networking.HttpInterceptResult
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpMethod
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpRequestBody
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.networking.internal.HttpURLConnectionServiceImpl
import com.linkedin.audiencenetwork.networking.internal.VolleyNetworkServiceImpl
import com.linkedin.audiencenetwork.sendAndWait
import com.sun.net.httpserver.HttpServer
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkServiceTest {
    /**
     * Its fields match the server's default JSON, so the parsed Profile can be compared by
     * equality.
     */
    data class Profile(val name: String, val age: Int) : DataModel

    /** Answers /missing with 404, /echo with the request's X-Test header and body, else a JSON profile. */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val body = when (exchange.requestURI.path) {
                "/echo" -> "${exchange.requestHeaders.getFirst("X-Test")}|${exchange.requestBody.bufferedReader().readText()}"
                else -> """{"name":"Ann","age":3}"""
            }.toByteArray()
            // A positive length fixes the Content-Length to the exact body size; /missing still
            // sends the profile JSON, only with status 404.
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/missing") 404 else 200, body.size.toLong())
            // use closes the response body, which ends the exchange.
            exchange.responseBody.use { it.write(body) }
        }
        // The server starts when the test instance is built, on the loopback address and a port
        // the system picks.
        start()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @After
    fun stopServer() = server.stop(0)

    /** Runs the check once through each implementation, as NetworkServiceProvider creates it. */
    private fun forEachService(check: (NetworkService) -> Unit) {
        // true runs first, then false; the provider test relies on this order when it compares the
        // classes it got.
        for (httpURLConnectionEnabled in listOf(true, false)) {
            // A new ExampleSdk on each pass sets the global flag before the service is created, so
            // each pass gets the implementation for its flag.
            check(ExampleSdk(RuntimeEnvironment.getApplication(), url("/token"), httpURLConnectionEnabled).createNetworkService())
        }
    }

    /**
     * Intercepts every request, adds X-Test: added, and returns the given result; the refusal test
     * shows that false lets no request through and that the message becomes the failure text.
     */
    private class RecordingInterceptor(private val result: HttpInterceptResult) : HttpInterceptor {
        val statusCodes = mutableListOf<Int>()

        override fun shouldIntercept(httpRequest: HttpRequest) = true

        override fun intercept(httpRequest: HttpRequest): HttpInterceptResult {
            // The request is edited in place, so the header it carries when sent is the one added
            // here.
            httpRequest.headers["X-Test"] = "added"
            return result
        }

        override fun <T> intercept(httpResponse: HttpResponse<T>) {
            // Records the status of each response passed to interceptors.
            statusCodes.add(httpResponse.statusCode)
        }
    }

    @Test
    fun providerGivesTheConfiguredServiceAndItAnswersWithTheResponse() {
        val types = mutableListOf<Class<*>>()
        forEachService { service ->
            types.add(service.javaClass)
            // The cast to HttpResponse fails the test if sendAndWait gave back a failure String.
            val response = service.sendAndWait(HttpRequest(url("/profile")), String::class.java) as HttpResponse<*>
            assertEquals(200, response.statusCode)
            assertEquals("""{"name":"Ann","age":3}""", response.data)
        }
        // The order follows the loop: true gives HttpURLConnectionServiceImpl and false gives
        // VolleyNetworkServiceImpl.
        assertEquals(listOf(HttpURLConnectionServiceImpl::class.java, VolleyNetworkServiceImpl::class.java), types)
    }

    @Test
    fun non200GoesToOnFailureAndItsStatusReachesTheInterceptors() = forEachService { service ->
        val interceptor = RecordingInterceptor(HttpInterceptResult(true, null))
        service.addInterceptor(interceptor)
        val failure = service.sendAndWait(HttpRequest(url("/missing")), String::class.java)
        // A non-200 status counts as a failure even though the server sent a body; the assertion
        // message shows what came back if the check fails.
        assertTrue(failure.toString(), failure is String && failure.contains("404"))
        // The interceptor still sees the 404, exactly once.
        assertEquals(listOf(404), interceptor.statusCodes)
    }

    @Test
    fun refusingInterceptorStopsTheRequest() = forEachService { service ->
        val interceptor = RecordingInterceptor(HttpInterceptResult(false, "no token"))
        service.addInterceptor(interceptor)
        // The refusal message is what sendAndWait gives back, and no response reaches the
        // interceptor.
        assertEquals("no token", service.sendAndWait(HttpRequest(url("/profile")), String::class.java))
        assertTrue(interceptor.statusCodes.isEmpty())
    }

    @Test
    fun headerAddedByInterceptorAndBodyReachTheServer() = forEachService { service ->
        service.addInterceptor(RecordingInterceptor(HttpInterceptResult(true, null)))
        // The POST body is given by a lambda along with its content type.
        val request = HttpRequest(url("/echo"), HttpMethod.POST, body = HttpRequestBody("text/plain") { "payload" })
        val response = service.sendAndWait(request, String::class.java) as HttpResponse<*>
        // "added" comes from the interceptor and "payload" from the body, joined by | as /echo
        // builds them.
        assertEquals("added|payload", response.data)
    }

    @Test
    fun bodyIsParsedIntoTheRequestedClass() = forEachService { service ->
        val json = service.sendAndWait(HttpRequest(url("/profile")), JSONObject::class.java) as HttpResponse<*>
        assertEquals("Ann", (json.data as JSONObject).getString("name"))
        val model = service.sendAndWait(HttpRequest(url("/profile")), Profile::class.java) as HttpResponse<*>
        assertEquals(Profile("Ann", 3), model.data)
        val bytes = service.sendAndWait(HttpRequest(url("/profile")), ByteArray::class.java) as HttpResponse<*>
        assertArrayEquals("""{"name":"Ann","age":3}""".toByteArray(), bytes.data as ByteArray)
        val stream = service.sendAndWait(HttpRequest(url("/profile")), InputStream::class.java) as HttpResponse<*>
        assertEquals("""{"name":"Ann","age":3}""", (stream.data as InputStream).bufferedReader().readText())
    }
}
