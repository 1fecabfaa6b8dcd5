/*
 * Tests authentication against a local TokenServer whose tokens last 60 seconds. A first API
 * request is refused while no token is cached, after which a token is fetched and the next request
 * succeeds. A 401 from a second server makes the service fetch a different token. Expiry is
 * checked to the millisecond with a hand-set clock. The tests also cover AccessTokenBuilder's JSON
 * parsing and the data provider's device model and client description.
 */
package com.linkedin.audiencenetwork.core.auth

import android.os.Build
import com.linkedin.audiencenetwork.ExampleSdk
import com.linkedin.audiencenetwork.awaitOnMain
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.Timestamp
import com.linkedin.audiencenetwork.core.internal.auth.AccessTokenBuilder
import com.linkedin.audiencenetwork.core.internal.auth.AuthenticationServiceImpl
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.sendAndWait
import dagger.Lazy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import tokenserver.TokenServer

@RunWith(RobolectricTestRunner::class)
class AuthenticationTest {
    /**
     * A clock whose time the test sets by hand through now.
     */
    private class FixedClock(var now: Long) : Clock {
        override val currentTimestamp get() = Timestamp(now)
    }

    /**
     * Port 0 gives a free port; the 60-second lifetime is what expiresInSeconds and the expiry
     * test are checked against.
     */
    private val tokenServer = TokenServer(lifetimeSeconds = 60).start(0)
    /**
     * Passing false selects the Volley-based network service for these tests.
     */
    private val sdk = ExampleSdk(RuntimeEnvironment.getApplication(), tokenServer.tokenUrl, httpURLConnectionEnabled = false)
    private val apiUrl = "http://127.0.0.1:${tokenServer.port}/api"

    @After
    fun stopServer() = tokenServer.stop()

    /**
     * Polls until a token exists and, when notEqualTo is given, until it differs from that token,
     * so a caller can wait for a replacement; awaitOnMain fails after 20 seconds.
     */
    private fun awaitToken(notEqualTo: AccessToken? = null) = awaitOnMain {
        while (sdk.authenticationService.accessToken.let { it == null || it == notEqualTo }) Thread.sleep(10)
        sdk.authenticationService.accessToken!!
    }

    @Test
    fun tokenIsFetchedAfterARefusalAndThenSentAsBearer() {
        val refusal = sdk.networkService.sendAndWait(HttpRequest(apiUrl), String::class.java)
        // With no token cached, the request comes back as the failure message String instead of
        // being sent with a token.
        assertTrue(refusal.toString().startsWith("Failed to fetch 'AccessToken' from cache"))
        // The token fetched after the refusal carries the server's 60-second lifetime.
        assertEquals(60L, awaitToken().expiresInSeconds)
        val response = sdk.networkService.sendAndWait(HttpRequest(apiUrl), String::class.java) as HttpResponse<*>
        assertEquals(200, response.statusCode)
    }

    @Test
    fun status401RevokesTheTokenAndFetchesANewOne() {
        // The test expects this second server to reject the first server's token with a 401.
        val other = TokenServer().start(0)
        try {
            // The token is fetched directly so the test knows it before the 401; !! fails the test
            // if the fetch gives null.
            val first = awaitOnMain { sdk.authenticationService.fetchAccessToken() }!!
            val failure = sdk.networkService.sendAndWait(HttpRequest("http://127.0.0.1:${other.port}/api"), String::class.java)
            assertTrue(failure.toString().contains("401"))
            // Waits for a token other than first, which shows that the 401 made the service drop
            // first and fetch again.
            assertNotEquals(first.token, awaitToken(notEqualTo = first).token)
        } finally {
            other.stop()
        }
    }

    @Test
    fun expiredTokenIsNotGiven() {
        val clock = FixedClock(1_000_000)
        // A separate service built on the fixed clock, so the SDK's own service and clock are left
        // as they are.
        val service = AuthenticationServiceImpl(
            sdk.logger, sdk.createNetworkService(), Lazy { sdk.lanSdkDataProvider }, AccessTokenBuilder(sdk.logger, clock), clock
        )
        val token = awaitOnMain { service.fetchAccessToken() }
        // The token's timestamp is the clock's time when it was built, 1,000,000 ms.
        assertEquals(1_000_000L, token?.timestampInMillis)
        // At 1,059,999 ms, 1 ms short of the 60,000 ms lifetime, the token is still given.
        clock.now += 59_999
        assertEquals(token, service.accessToken)
        // At 1,060,000 ms, timestamp plus 60,000, accessToken gives null, so a token counts as
        // expired from the exact end of its lifetime.
        clock.now += 1
        assertNull(service.accessToken)
    }

    @Test
    fun builderReadsTokenAndLifetimeAndGivesNullForMalformedJson() {
        val builder = AccessTokenBuilder(sdk.logger, FixedClock(5))
        // The timestamp 5 comes from the clock, not from the JSON.
        assertEquals(AccessToken("t", 30, 5), builder.build(JSONObject("""{"token":"t","expiresInSeconds":30}""")))
        // A missing or non-numeric expiresInSeconds gives null instead of throwing.
        assertNull(builder.build(JSONObject("""{"token":"t"}""")))
        assertNull(builder.build(JSONObject("""{"token":"t","expiresInSeconds":"soon"}""")))
    }

    private fun modelFor(brand: String, model: String): String {
        // Build's static fields are overwritten in place; the four calls below expect each read of
        // lanSdkDevice to reflect the values just set.
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", brand)
        ReflectionHelpers.setStaticField(Build::class.java, "MODEL", model)
        return sdk.lanSdkDataProvider.lanSdkDevice.model
    }

    @Test
    fun deviceModelGetsTheBrandUnlessItHasItOrEitherIsUnknown() {
        // The brand is capitalised and put in front of the model (google with Pixel 7 gives Google
        // Pixel 7), unless the model already starts with the brand; UNKNOWN in either field gives
        // unknown.
        assertEquals("Google Pixel 7", modelFor("google", "Pixel 7"))
        assertEquals("Samsung SM-G991B", modelFor("samsung", "Samsung SM-G991B"))
        assertEquals("unknown", modelFor("UNKNOWN", "Pixel 7"))
        assertEquals("unknown", modelFor("google", "UNKNOWN"))
    }

    @Test
    fun clientDescriptionCarriesTheSessionAndTheShortSdkVersion() {
        val client = JSONObject(sdk.lanSdkDataProvider.lanSdkClientInJSONFormat)
        assertEquals(sdk.authenticationService.getClientSessionUUID(), client.getString("clientSessionUUID"))
        val publisher = client.getJSONObject("publisher").getJSONObject("mobilePublisher")
        // The provider was given 2.1.0-beta, but the client JSON carries only 2.1.0.
        assertEquals("2.1.0", publisher.getString("sdkVersion"))
        assertNotNull(client.getJSONObject("device").getString("model"))
    }
}
