/*
 * Turns a JSON object holding a token string and a lifetime in seconds into an AccessToken stamped
 * with the current clock time. It logs a warning and returns null when either field is missing or
 * has the wrong type. The array and no-argument build variants always return null, so only the
 * JSONObject path produces a model.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.data.DataModelBuilder
import com.linkedin.audiencenetwork.core.logging.Logger
import javax.inject.Inject
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A DataModelBuilder that builds [AccessToken]
 *
 * @property[logger] The logger
 * @property[clock] The clock
 */
internal open class AccessTokenBuilder
@Inject
constructor(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    private val clock: Clock
) : DataModelBuilder {
    override fun build(response: JSONArray): DataModel? {
        return null
    }

    override suspend fun build(): Any? {
        return null
    }

    override fun build(response: JSONObject): DataModel? {
        return try {
            val token = response.getString("token")
            val expiresInSeconds = response.getLong("expiresInSeconds")
            // The clock is read only after both fields have parsed, so a malformed response never
            // touches it.
            val timestamp = clock.currentTimestamp.timestampInMillis
            AccessToken(token, expiresInSeconds, timestamp)
        } catch (jsonException: JSONException) {
            logger.warn("AccessTokenBuilder", {
                "Failed to map JSON element for response: $response while building 'AccessToken'"
            }, jsonException)
            // Returning null instead of rethrowing leaves it to the caller to treat a malformed
            // response as having no token.
            null
        }
    }

    override suspend fun buildWithRestLiEncoding(): Any? {
        return null
    }
}
