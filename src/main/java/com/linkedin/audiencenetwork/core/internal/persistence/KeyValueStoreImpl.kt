/*
 * Stores typed values under string keys by sending each value to one of two backends, a
 * shared-preferences store or a file store, and recording the chosen backend per key in a
 * directory held by DirectorySharedPreferences. Every read first looks the key up in that
 * directory and then asks the matching backend; a key with no directory entry reads as null or
 * false. Writes first clear any earlier value through remove, then write to a backend, then record
 * that backend in the directory. JSON objects, byte arrays and streams go to a file only from two
 * mebibytes up, while strings, numbers, booleans, sets and data models always go to shared
 * preferences. All work runs on the injected IO coroutine context.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The module name is passed to the file and shared-preferences stores but not to the directory,
 * which is built from the app context and IO context alone.
 */
internal class KeyValueStoreImpl(
    appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val mutex: Mutex,
    gson: Gson
) : KeyValueStore {

    companion object {
        /**
         * One mebibyte, 1024 * 1024 = 1,048,576 bytes, the unit that dataIsLarge divides by.
         */
        private const val BytesInMb = 1024 * 1024
    }

    /**
     * Declared above the init block, so it is already built when the launched initialization
     * coroutine calls initializeAll on it.
     */
    internal val fileStorage: FileStorage = FileStorage(
        appContext,
        moduleName,
        logger,
        ioCoroutineContext,
        liUncaughtExceptionHandler
    )
    internal val sharedPreferencesStorage: SharedPreferencesStorage = SharedPreferencesStorage(
        appContext,
        moduleName,
        logger,
        ioCoroutineContext,
        liUncaughtExceptionHandler,
        gson
    )
    /**
     * Maps each key to the DataStorageType that holds its value; every read and remove consults
     * it, and every successful put updates it.
     */
    private val directorySharedPreferences: DirectorySharedPreferences = DirectorySharedPreferences(
        appContext,
        ioCoroutineContext
    )

    init {
        /**
         * Lock will be held until all file initialization has completed.
         */
        CoroutineScope(ioCoroutineContext).launch {
            mutex.withLock {
                initializeStores()
            }
        }
    }

    override suspend fun clear(): Boolean {
        return withContext(ioCoroutineContext) {
            var success = sharedPreferencesStorage.clearAll()
            // The && short-circuits: if clearing shared preferences fails, the file store and the
            // directory are not cleared and false is returned.
            success = success && fileStorage.clearAll()
            success = success && directorySharedPreferences.getDirectorySharedPreferences().edit().clear().commit()
            success
        }
    }

    override suspend fun contains(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            // A key without a directory entry returns false without touching either backend;
            // otherwise only the backend named by the entry is asked.
            when (getStorageInformation(key) ?: return@withContext false) {
                DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.contains(key)
                DataStorageType.FILE -> fileStorage.contains(key)
            }
        }
    }

    override suspend fun getBoolean(key: String): Boolean? {
        return withContext(ioCoroutineContext) {
            // Booleans are only ever written to shared preferences, so a FILE entry under this key
            // yields null instead of a read from the file store; getDataModel, getFloat, getInt,
            // getLong, getSet and getString follow the same shape.
            when (getStorageInformation(key) ?: return@withContext null) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Boolean::class)
                else -> null
            }
        }
    }

    override suspend fun getByteArray(key: String): ByteArray? {
        return withContext(ioCoroutineContext) {
            // Byte arrays can sit in either backend, depending on the size check made when they
            // were written, so both branches are reachable; getInputStream and getJSONObject work
            // the same way.
            when (getStorageInformation(key) ?: return@withContext null) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, ByteArray::class)
                DataStorageType.FILE -> fileStorage.get(key, ByteArray::class)
            }
        }
    }

    override suspend fun <T : DataModel> getDataModel(key: String, modelClass: KClass<T>): T? {
        return withContext(ioCoroutineContext) {
            when (getStorageInformation(key) ?: return@withContext null) {
                DataStorageType.SHARED_PREFERENCES -> sharedPreferencesStorage.getDataModel(key, modelClass)
                else -> null
            }
        }
    }

    override suspend fun getFloat(key: String): Float? {
        return withContext(ioCoroutineContext) {
            when (getStorageInformation(key) ?: return@withContext null) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Float::class)
                else -> null
            }
        }
    }

    override suspend fun getInputStream(key: String): InputStream? {
        return withContext(ioCoroutineContext) {
            when (getStorageInformation(key) ?: return@withContext null) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, InputStream::class)
                DataStorageType.FILE -> fileStorage.get(key, InputStream::class)
            }
        }
    }

    override suspend fun getInt(key: String): Int? {
        return withContext(ioCoroutineContext) {
            when (getStorageInformation(key) ?: return@withContext null) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Int::class)
                else -> null
            }
        }
    }

    override suspend fun getJSONObject(key: String): JSONObject? {
        return withContext(ioCoroutineContext) {
            when (getStorageInformation(key) ?: return@withContext null) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, JSONObject::class)
                DataStorageType.FILE -> fileStorage.get(key, JSONObject::class)
            }
        }
    }

    override suspend fun getLong(key: String): Long? {
        return withContext(ioCoroutineContext) {
            when (getStorageInformation(key) ?: return@withContext null) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, Long::class)
                else -> null
            }
        }
    }

    /**
     * elementClass tells the store which element type to rebuild, since the Set's type argument is
     * erased at runtime.
     */
    override suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>? {
        return withContext(ioCoroutineContext) {
            when (getStorageInformation(key) ?: return@withContext null) {
                DataStorageType.SHARED_PREFERENCES -> getSetFromSharedPreferencesStorage(key, elementClass)
                else -> null
            }
        }
    }

    override suspend fun getString(key: String): String? {
        return withContext(ioCoroutineContext) {
            when (getStorageInformation(key) ?: return@withContext null) {
                DataStorageType.SHARED_PREFERENCES -> getFromSharedPreferencesStorage(key, String::class)
                else -> null
            }
        }
    }

    override suspend fun put(key: String, value: String): Boolean {
        return withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, value)
        }
    }

    override suspend fun remove(key: String): Boolean {
        return withContext(ioCoroutineContext) {
            // Order of steps: look up the backend, confirm and delete the directory entry, then
            // delete the value from the backend that entry named; any step that fails ends with
            // false.
            val type = getStorageInformation(key) ?: return@withContext false
            if (!directorySharedPreferences.containsInDirectory(key)) return@withContext false
            if (!directorySharedPreferences.removeFromDirectory(key)) return@withContext false
            remove(key, type)
        }
    }

    /**
     * Deletes only the backend value and leaves the directory untouched; the public remove calls
     * it after clearing the directory entry, and storeInDirectory calls it to undo a write.
     */
    private suspend fun remove(key: String, storage: DataStorageType): Boolean {
        return withContext(ioCoroutineContext) {
            removeFromStorage(storage, key)
        }
    }

    override suspend fun put(key: String, value: Boolean): Boolean {
        return withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, value)
        }
    }

    override suspend fun put(key: String, value: Int): Boolean {
        return withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, value)
        }
    }

    override suspend fun put(key: String, value: Long): Boolean {
        return withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, value)
        }
    }

    override suspend fun put(key: String, value: Float): Boolean {
        return withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, value)
        }
    }

    override suspend fun <T : Any> put(key: String, value: Set<T>, elementClass: KClass<T>): Boolean {
        return withContext(ioCoroutineContext) {
            putSetInSharedPreferencesStorage(key, value, elementClass)
        }
    }

    override suspend fun put(key: String, data: JSONObject): Boolean {
        return withContext(ioCoroutineContext) {
            // Size is measured on the UTF-8 bytes of the JSON text.
            if (dataIsLarge(data)) {
                putInFile(key, data)
            } else {
                putInSharedPreferencesStorage(key, data)
            }
        }
    }

    override suspend fun put(key: String, data: ByteArray): Boolean {
        return withContext(ioCoroutineContext) {
            if (dataIsLarge(data)) {
                putInFile(key, data)
            } else {
                putInSharedPreferencesStorage(key, data)
            }
        }
    }

    override suspend fun put(key: String, stream: InputStream): Boolean {
        return withContext(ioCoroutineContext) {
            // Read once into memory, so the size is measured on the bytes and the write gets an
            // unread stream of them.
            val bytes = stream.use { it.readBytes() }
            val buffered = ByteArrayInputStream(bytes)
            if (dataIsLarge(bytes)) {
                putInFile(key, buffered)
            } else {
                putInSharedPreferencesStorage(key, buffered)
            }
        }
    }

    override suspend fun put(key: String, model: DataModel): Boolean {
        return withContext(ioCoroutineContext) {
            putInSharedPreferencesStorage(key, model)
        }
    }

    /**
     * Only JSON objects and byte arrays are measured (a stream is measured on the bytes read from
     * it); any other type gets a size of 1 and is never large.
     */
    private fun <T> dataIsLarge(data: T): Boolean {
        val dataSize: Int = when (data) {
            is JSONObject -> data.toString().toByteArray().size
            is ByteArray -> data.size
            else -> 1
        }
        // Integer division means a value counts as large only from 2 MiB up: 1,572,864 bytes gives
        // 1 and stays in shared preferences, while 2,097,152 bytes gives 2 and goes to a file.
        return dataSize / BytesInMb > 1
    }

    private suspend fun <T : Any> getFromSharedPreferencesStorage(key: String, valueType: KClass<T>): T? {
        return withContext(ioCoroutineContext) {
            sharedPreferencesStorage.get(key, valueType)
        }
    }

    private suspend fun <T : Any> getSetFromSharedPreferencesStorage(key: String, elementClass: KClass<T>): Set<T>? {
        return withContext(ioCoroutineContext) {
            @Suppress("UNCHECKED_CAST")
            sharedPreferencesStorage.getSet(key, elementClass) as Set<T>?
        }
    }

    /**
     * Returns null when the key was never stored or has since been removed, which every public
     * read and remove treats as absent.
     */
    private suspend fun getStorageInformation(key: String): DataStorageType? {
        return withContext(ioCoroutineContext) {
            directorySharedPreferences.getFromDirectory(key)
        }
    }

    /**
     * Only the file store is initialized here; this runs inside the mutex lock taken in the init
     * block.
     */
    private suspend fun initializeStores() {
        withContext(ioCoroutineContext) {
            fileStorage.initializeAll()
        }
    }

    /**
     * Reached only for JSON objects, byte arrays and streams that pass the size check; FILE is
     * recorded in the directory only after the file write succeeds.
     */
    private suspend fun <T> putInFile(key: String, data: T): Boolean {
        return withContext(ioCoroutineContext) {
            // As in putInSharedPreferencesStorage, a key with no earlier entry still goes on to
            // the write.
            remove(key)
            if (!fileStorage.put(key, data)) return@withContext false
            storeInDirectory(key, DataStorageType.FILE)
        }
    }

    private suspend fun <T> putInSharedPreferencesStorage(key: String, value: T): Boolean {
        return withContext(ioCoroutineContext) {
            // The result is ignored, so a key with no earlier entry still goes on to the write; a
            // key that moves here from the file store has its old file value and directory entry
            // cleared first.
            remove(key)
            if (!sharedPreferencesStorage.put(key, value)) return@withContext false
            storeInDirectory(key, DataStorageType.SHARED_PREFERENCES)
        }
    }

    private suspend fun <T : Any> putSetInSharedPreferencesStorage(
        key: String,
        value: Set<T>,
        elementClass: KClass<T>
    ): Boolean {
        return withContext(ioCoroutineContext) {
            remove(key)
            // Same steps as putInSharedPreferencesStorage, but through putSet so the store
            // receives the element class along with the set.
            if (!sharedPreferencesStorage.putSet(key, value, elementClass)) return@withContext false
            storeInDirectory(key, DataStorageType.SHARED_PREFERENCES)
        }
    }

    private suspend fun storeInDirectory(key: String, dataStorageType: DataStorageType): Boolean {
        return withContext(ioCoroutineContext) {
            if (directorySharedPreferences.storeInDirectory(key, dataStorageType)) {
                return@withContext true
            }
            // If recording the backend fails, the value just written is removed from that backend
            // so it is not left without a directory entry that reads could reach it through; the
            // put still fails.
            remove(key, dataStorageType)
            false
        }
    }
}
