/*
 * Catches what the SDK's coroutines throw and do not handle, and logs it instead of letting it
 * crash the host app. Add it to the coroutine context that work is launched on.
 */
package com.linkedin.audiencenetwork.core.exceptionhandler

import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.logging.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class LiUncaughtExceptionHandler(
    @ModuleType("CORE_MODULE") private val logger: Logger
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        logger.warn("LiUncaughtExceptionHandler", { "Uncaught exception in $context" }, exception)
    }
}
