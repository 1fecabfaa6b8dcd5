/*
 * Records, for each key, which storage backend holds its value, in a private shared preferences
 * file used as a directory. Each call switches to the injected IO coroutine context before
 * touching preferences, so callers can use it from any coroutine. Entries are stored as the enum
 * constant's name, which lets getFromDirectory parse them back with valueOf.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import android.content.SharedPreferences
import com.linkedin.audiencenetwork.core.CoroutineContextType
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class DirectorySharedPreferences constructor(
    private val appContext: Context,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext
) {

    /**
     * Opened once at construction, on the constructing thread rather than on the IO context.
     */
    private var sharedPreferences: SharedPreferences = appContext.getSharedPreferences(
        "linkedinAudienceNetworkDirectorySharedPreferences",
        Context.MODE_PRIVATE
    )

    /**
     * Store the key and its associated storage type in the directory.
     */
    suspend fun storeInDirectory(key: String, store: DataStorageType): Boolean {
        return withContext(ioCoroutineContext) {
            with(sharedPreferences.edit()) {
                putString(key, store.toString())
                // commit writes synchronously and returns whether the write succeeded, which
                // becomes the method's result.
                commit()
            }
        }
    }

    /**
     * Remove the key from the directory.
     */
    suspend fun removeFromDirectory(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            sharedPreferences.edit().remove(key).commit()
        }
    }

    /**
     * Check if the key exists in the directory.
     */
    suspend fun containsInDirectory(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            sharedPreferences.contains(key)
        }
    }

    /**
     * Retrieve the DataStorageType from the directory based off the key.
     */
    suspend fun getFromDirectory(key: String): DataStorageType? {
        return withContext(ioCoroutineContext) {
            if (containsInDirectory(key)) {
                // valueOf throws IllegalArgumentException if the stored string names no
                // DataStorageType constant.
                sharedPreferences.getString(key, null)?.let { DataStorageType.valueOf(it) }
            } else null
        }
    }

    suspend fun getDirectorySharedPreferences(): SharedPreferences {
        return withContext(ioCoroutineContext) {
            sharedPreferences
        }
    }
}
