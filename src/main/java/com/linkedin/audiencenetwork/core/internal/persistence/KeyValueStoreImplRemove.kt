/*
 * Deletes a key from whichever backend the given storage type selects, returning that backend's
 * success flag.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

internal suspend fun KeyValueStoreImpl.removeFromStorage(
    storage: DataStorageType,
    key: String
): Boolean {
    return when (storage) {
        DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.remove(key)
        DataStorageType.FILE -> fileStorage.remove(key)
    }
}
