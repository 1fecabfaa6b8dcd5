/*
 * Sends HttpRequests and answers an HttpResponseListener, running every registered interceptor
 * on the request and on the response.
 */
package com.linkedin.audiencenetwork.core.networking

interface NetworkService {
    fun addInterceptor(interceptor: HttpInterceptor)

    /**
     * Sends the request without blocking; the body of a 200 response is parsed as [responseClass]
     * (String, JSONObject, a DataModel, ByteArray or InputStream).
     */
    fun <T> sendRequest(request: HttpRequest, responseClass: Class<T>, listener: HttpResponseListener<T>)
}
