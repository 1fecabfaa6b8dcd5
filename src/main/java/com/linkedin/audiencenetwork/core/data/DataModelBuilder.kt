/*
 * Builds a DataModel from a server response.
 */
package com.linkedin.audiencenetwork.core.data

import org.json.JSONArray
import org.json.JSONObject

interface DataModelBuilder {
    fun build(response: JSONObject): DataModel?

    fun build(response: JSONArray): DataModel?

    suspend fun build(): Any?

    suspend fun buildWithRestLiEncoding(): Any?
}
