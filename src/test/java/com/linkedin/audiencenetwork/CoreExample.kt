/*
 * The core example: builds the SDK's real classes as ExampleSdk joins them, against the stand-in
 * token server, and prints what each job gives back. Run it with: mvn -q test -Dtest=CoreExample
 */
package com.linkedin.audiencenetwork

import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tokenserver.TokenServer

@RunWith(RobolectricTestRunner::class)
class CoreExample {
    @Test
    fun run() {
        // Port 0 lets the system pick a free port; tokenServer.port and tokenUrl then report the
        // port actually bound, and the request URL below is built from it.
        val tokenServer = TokenServer().start(0)
        try {
            // Passing true selects the HttpURLConnection-based network service, as
            // NetworkServiceTest checks for both settings.
            val sdk = ExampleSdk(RuntimeEnvironment.getApplication(), tokenServer.tokenUrl, httpURLConnectionEnabled = true)
            runBlocking {
                sdk.keyValueStore.put("greeting", "hello")
                println("key-value store: greeting = ${sdk.keyValueStore.getString("greeting")}")
            }
            println("client description: ${sdk.lanSdkDataProvider.lanSdkClientInJSONFormat}")

            val url = "http://127.0.0.1:${tokenServer.port}/api/ping"
            // No token is cached yet, so this first request comes back as the failure message
            // String rather than an HttpResponse; AuthenticationTest expects that message to start
            // with "Failed to fetch 'AccessToken' from cache".
            println("first request, no token yet: ${sdk.networkService.sendAndWait(HttpRequest(url), String::class.java)}")
            // The polling runs on an IO thread while awaitOnMain idles the main looper, so work
            // the token fetch posts there can finish; it gives up after 20 seconds.
            awaitOnMain { while (sdk.authenticationService.accessToken == null) Thread.sleep(10) }
            println("access token fetched, lifetime ${sdk.authenticationService.accessToken?.expiresInSeconds} s")
            // The cast holds only when the request succeeded; a failure String would throw
            // ClassCastException here.
            val response = sdk.networkService.sendAndWait(HttpRequest(url), String::class.java) as HttpResponse<*>
            println("second request: status ${response.statusCode}, body ${response.data}")
        } finally {
            // Stops the server even when a step above throws.
            tokenServer.stop()
        }
    }
}
