/*
 * Sees each request before it is sent (and may change or refuse it) and each response that comes
 * back.
 */
package com.linkedin.audiencenetwork.core.networking

interface HttpInterceptor {
    fun shouldIntercept(httpRequest: HttpRequest): Boolean

    /**
     * A result whose success is false stops the request; its message goes to onFailure.
     */
    fun intercept(httpRequest: HttpRequest): HttpInterceptResult

    fun <T> intercept(httpResponse: HttpResponse<T>)
}

data class HttpInterceptResult(val success: Boolean, val message: String?)
