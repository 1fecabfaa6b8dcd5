/*
 * Answered once per request: onSuccess for a 200 response, onFailure with a message otherwise.
 */
package com.linkedin.audiencenetwork.core.networking

interface HttpResponseListener<T> {
    fun onSuccess(httpResponse: HttpResponse<T>)

    fun onFailure(errorMessage: String)
}
