/*
 * Qualifier: Names an SDK property, such as the client application id, that is injected as a value.
 */
package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class SdkProperty(val value: String)
