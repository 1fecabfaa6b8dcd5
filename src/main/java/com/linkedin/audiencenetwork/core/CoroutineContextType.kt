/*
 * Qualifier: Names which coroutine context (IO, main, default) is injected.
 */
package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class CoroutineContextType(val value: String)
