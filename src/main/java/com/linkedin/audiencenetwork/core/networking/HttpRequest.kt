/*
 * A request for a NetworkService: where it goes, how, with which headers and which body.
 * Interceptors may add headers before it is sent.
 */
package com.linkedin.audiencenetwork.core.networking

class HttpRequest(
    val url: String,
    val method: HttpMethod = HttpMethod.GET,
    val headers: MutableMap<String, String> = mutableMapOf(),
    val body: HttpRequestBody? = null
)

enum class HttpMethod {
    GET,
    POST
}

/**
 * The body is produced by [contentBlock] when the request is sent.
 */
class HttpRequestBody(val contentType: String, val contentBlock: () -> String)
