/*
 * A response from a NetworkService: the status code, one value per header, and the body parsed
 * into the class that the caller asked for.
 */
package com.linkedin.audiencenetwork.core.networking

data class HttpResponse<T>(
    val statusCode: Int,
    val headers: Map<String, String>,
    val data: T?
)
