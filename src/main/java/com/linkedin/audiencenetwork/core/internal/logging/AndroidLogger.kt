/*
 * The Logger that writes to android.util.Log.
 */
package com.linkedin.audiencenetwork.core.internal.logging

import android.util.Log
import com.linkedin.audiencenetwork.core.logging.Logger

internal class AndroidLogger : Logger {
    /**
     * Debug messages go to Log.d and warnings to Log.w under the caller's tag, with the optional
     * throwable passed along unchanged.
     */
    override fun debug(tag: String, message: () -> String, throwable: Throwable?) {
        Log.d(tag, message(), throwable)
    }

    override fun warn(tag: String, message: () -> String, throwable: Throwable?) {
        Log.w(tag, message(), throwable)
    }
}
