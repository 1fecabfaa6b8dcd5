/*
 * Qualifier: Names the SDK module that an injected dependency, such as a logger, belongs to.
 */
package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ModuleType(val value: String)
