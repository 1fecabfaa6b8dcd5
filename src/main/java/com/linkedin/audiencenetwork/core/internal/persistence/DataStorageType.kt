/*
 * Names the two backends a value can be persisted to: shared preferences or file.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

enum class DataStorageType {
    SHARED_PREFERENCES,
    FILE
}
