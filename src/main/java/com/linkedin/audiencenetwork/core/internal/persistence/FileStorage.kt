/*
 * Stores one module's large values (JSON objects, byte arrays and streams) as files in a folder of
 * the app's private files directory, one folder per module name and one file per key. Keys are
 * URL-encoded into file names. Every public operation runs on the injected IO coroutine context.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.content.Context
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

internal class FileStorage(
    appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler
) {
    private val directory = File(appContext.filesDir, "linkedinAudienceNetworkFileStorageFor$moduleName")

    private fun fileFor(key: String) = File(directory, URLEncoder.encode(key, "UTF-8"))

    /**
     * Creates the module's folder if it is missing.
     */
    suspend fun initializeAll(): Boolean = withContext(ioCoroutineContext) {
        directory.isDirectory || directory.mkdirs()
    }

    suspend fun clearAll(): Boolean = withContext(ioCoroutineContext) {
        directory.listFiles()?.all { it.delete() } ?: true
    }

    suspend fun contains(key: String): Boolean = withContext(ioCoroutineContext) {
        fileFor(key).isFile
    }

    /**
     * Writes a JSONObject as its text, a ByteArray as is, and an InputStream from its start; any
     * other type is logged and nothing is written.
     */
    suspend fun <T> put(key: String, data: T): Boolean = withContext(ioCoroutineContext) {
        try {
            initializeAll()
            val file = fileFor(key)
            when (data) {
                is JSONObject -> file.writeText(data.toString())
                is ByteArray -> file.writeBytes(data)
                is InputStream -> {
                    // Rewinds to the stream's mark, as SharedPreferencesStorage does, when the
                    // stream supports one.
                    if (data.markSupported()) data.reset()
                    file.outputStream().use { data.copyTo(it) }
                }
                else -> {
                    logger.debug("FileStorage", { "Can't store value for key: $key as no matching type exists" })
                    return@withContext false
                }
            }
            true
        } catch (e: IOException) {
            logger.warn("FileStorage", { "Failed to write file for key: $key" }, e)
            false
        }
    }

    /**
     * Reads the file back as a ByteArray, an in-memory InputStream or a JSONObject; a missing file,
     * a read error or unparsable JSON gives null.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T : Any> get(key: String, valueType: KClass<T>): T? = withContext(ioCoroutineContext) {
        val file = fileFor(key)
        if (!file.isFile) return@withContext null
        try {
            when (valueType) {
                ByteArray::class -> file.readBytes() as T
                InputStream::class -> ByteArrayInputStream(file.readBytes()) as T
                JSONObject::class -> JSONObject(file.readText()) as T
                else -> {
                    logger.warn("FileStorage", { "Can't retrieve value for key: $key (with valueType: $valueType)" })
                    null
                }
            }
        } catch (e: IOException) {
            logger.warn("FileStorage", { "Failed to read file for key: $key" }, e)
            null
        } catch (e: JSONException) {
            logger.warn("FileStorage", { "Error parsing JSONObject for key: $key" }, e)
            null
        }
    }

    /**
     * An absent file counts as removed.
     */
    suspend fun remove(key: String): Boolean = withContext(ioCoroutineContext) {
        val file = fileFor(key)
        !file.exists() || file.delete()
    }
}
