/*
 * Logging for the SDK. Messages are built lazily, so a disabled level costs no string work.
 */
package com.linkedin.audiencenetwork.core.logging

interface Logger {
    fun debug(tag: String, message: () -> String, throwable: Throwable? = null)

    fun warn(tag: String, message: () -> String, throwable: Throwable? = null)
}
