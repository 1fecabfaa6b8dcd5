/*
 * Stores one module's key-value data in a private Android SharedPreferences file and converts
 * typed values to and from strings. put stores String, Boolean, Int, Long, Float and JSONObject
 * values as text, ByteArray as Base64, an InputStream as its text, and DataModel or Collection
 * values as Gson JSON, all through putString. get and getDataModel parse that text back according
 * to the requested KClass, while putSet and getSet keep string sets in their own entries. Every
 * public operation runs inside withContext(ioCoroutineContext), and each write is a blocking
 * commit on that context, against a preferences instance opened once on first use.
 */
package com.linkedin.audiencenetwork.core.internal.persistence

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * SharedPreferencesStorage is a key-value storage solution that stores/retrieves values using shared preferences.
 *
 * This class is used in this library for storing/retrieving values that need to be persisted on the device.
 * All suspend functions perform disk IO operations on a dedicated IO coroutine context.
 * These disk IO operations are run on a dedicated context to prevent blocking the calling (ex: main) thread.
 *
 * @param appContext Application context.
 * @param moduleName Module name of the current module where the persistence is being accessed from.
 * @param logger Allows for logging in the app for easier debugging.
 * @param ioCoroutineContext Specified [CoroutineContext] for running IO tasks.
 * @param liUncaughtExceptionHandler An exception handler for uncaught exceptions.
 * @param gson See [Gson].
 */
@SuppressLint("ApplySharedPref")
internal class SharedPreferencesStorage
/**
 * commit blocks until the write finishes and returns a success flag, which clearAll and remove
 * pass back; that blocking stays on ioCoroutineContext, and the class suppresses the lint warning
 * about commit.
 */
constructor(
    private val appContext: Context,
    moduleName: String,
    @ModuleType("CORE_MODULE") internal val logger: Logger,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") internal val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    internal val gson: Gson
) {

    // We do not want any other SharedPreferences to conflict w/ this one.
    private val linkedinAudienceNetworkKeyValueStoreSharedPreferences =
        "linkedinAudienceNetworkKeyValueStoreSharedPreferencesFor$moduleName"

    /**
     * Thread safe Lazy delegate is used for initialization.
     * Default lazy mode would be SYNCHRONIZED, evaluates lambdas only once in swarm conditions.
     */
    private val sharedPreferencesLazy: SharedPreferences by lazy {
        // The first caller opens the file; concurrent first callers wait for that single call, and
        // later calls reuse the same instance.
        getMySharedPreferences()
    }

    private fun getMySharedPreferences(): SharedPreferences {
        // The file name is a fixed prefix followed by moduleName, so instances built with
        // different module names use separate files and instances with the same name share one;
        // MODE_PRIVATE limits access to this app.
        return appContext.getSharedPreferences(linkedinAudienceNetworkKeyValueStoreSharedPreferences, Context.MODE_PRIVATE)
    }

    // Every method reaches the store through this accessor, which returns the lazily opened,
    // non-null instance.
    internal fun getSharedPreferences() = sharedPreferencesLazy

    /**
     * Clears out all key-value pairs from the [SharedPreferences].
     *
     * @return success Was the operation successful.
     */
    suspend fun clearAll(): Boolean = withContext(ioCoroutineContext) {
        // Removes every key in this module's file, string sets included, and returns commit's
        // result, which is false if the disk write failed.
        getSharedPreferences().edit().clear().commit()
    }

    /**
     * Returns true if the given [String] key exists.
     *
     * @param key [String] key to look up in the [SharedPreferences].
     *
     * @return [String] key exists.
     */
    suspend fun contains(key: String): Boolean =
        withContext(ioCoroutineContext) {
            getSharedPreferences().contains(key)
        }

    /**
     * Retrieves the given generic type <T> value that's associated to the given [String] key.
     *
     * @param key [String] key to look up in the [SharedPreferences].
     * @param valueType [KClass] type of the value <T> to retrieve from the [SharedPreferences].
     *
     * @return Nullable [T] value associated to the given [String] key.
     */
    suspend inline fun <T : Any> get(
        key: String,
        valueType: KClass<T>,
    ): T? =
        withContext(ioCoroutineContext) {
            // Every scalar is stored as text, so each branch reads with getString and then parses
            // it; a missing key gives null before any parsing. A branch is chosen by equality with
            // the requested KClass, so valueType must be exactly one of these classes.
            return@withContext when {
                valueType == String::class -> {
                    (getSharedPreferences().getString(key, null))?.let {
                        // The cast cannot fail here: valueType is String::class, so T is String.
                        it as T?
                    }
                }
                // Case is ignored: "TRUE" becomes "true" and parses to true, while "yes" or "1"
                // give null rather than false.
                valueType == Boolean::class -> {
                    (getSharedPreferences().getString(key, null)?.lowercase()?.toBooleanStrictOrNull())?.let {
                        it as T?
                    }
                }
                // "42" gives 42; "4.2", or a value too large for Int such as "3000000000", gives
                // null.
                valueType == Int::class -> {
                    (getSharedPreferences().getString(key, null)?.toIntOrNull())?.let {
                        it as T?
                    }
                }
                valueType == Long::class -> {
                    (getSharedPreferences().getString(key, null)?.toLongOrNull())?.let {
                        it as T?
                    }
                }
                // put stores a Float with toString, so 1.5f round-trips through "1.5"; unparsable
                // text gives null.
                valueType == Float::class -> {
                    (getSharedPreferences().getString(key, null)?.toFloatOrNull())?.let {
                        it as T?
                    }
                }
                valueType == JSONObject::class -> {
                    // Only JSONException is caught, and the stored text must be a JSON object, so
                    // an array string such as "[1]" also ends in the catch.
                    try {
                        (getSharedPreferences().getString(key, null)?.let {
                            JSONObject(it)
                        })?.let {
                            it as T?
                        }
                    } catch (e: JSONException) {
                        // Reads the key again to log the raw stored text, then the branch yields
                        // null.
                        logger.warn("SharedPreferencesStorage", { "Error parsing JSONObject: ${getSharedPreferences().getString(key, null)}" }, e)
                        null
                    }
                }
                valueType == ByteArray::class -> {
                    (getSharedPreferences().getString(key, null)?.let {
                        // Reverses put's Base64.DEFAULT encoding; the line breaks that DEFAULT
                        // encoding inserts are accepted when decoding.
                        Base64.decode(it, Base64.DEFAULT)
                    })?.let {
                        it as T?
                    }
                }
                valueType == InputStream::class -> {
                    (getSharedPreferences().getString(key, null)?.let {
                        // Returns a new in-memory stream over the stored text's UTF-8 bytes, not
                        // the stream that was passed to put.
                        ByteArrayInputStream(it.toByteArray())
                    })?.let {
                        it as T?
                    }
                }
                else -> {
                    // Any other class, such as Double or a DataModel subtype, is logged and
                    // returns null; DataModel values are read through getDataModel.
                    logger.warn("SharedPreferencesStorage", { "Can't retrieve value for key: $key (with valueType: $valueType) as no matching type exists" })
                    null
                }
            }
        }

    /**
     * Retrieves the [DataModel] T value that's associated to the given [String] key.
     *
     * @param key [String] key to look up in the cache stored on the device.
     * @param valueType [KClass] type of the [DataModel] <T> to retrieve from the device-wide storage.
     *
     * @return Nullable [T] [DataModel] value associated to the given [String] key.
     */
    suspend inline fun <T : DataModel> getDataModel(
        key: String,
        valueType: KClass<T>,
    ): T? =
        withContext(ioCoroutineContext) {
            // Parses the JSON written by put's DataModel branch into an instance of valueType with
            // Gson; a missing key gives null.
            getSharedPreferences().getString(key, null)?.let {
                gson.fromJson(it, valueType.java)
            }
        }

    /**
     * Retrieves the given generic type <T> value that's associated to the given [String] key.
     *
     * @param key [String] key to look up in the [SharedPreferences].
     * @param elementClass [KClass] type of the value <T> to retrieve from the [SharedPreferences].
     *
     * @return Nullable [Set] <[String]> value associated to the given [String] key.
     */
    suspend inline fun <T : Any> getSet(
        key: String,
        elementClass: KClass<T>,
    ): Set<String>? =
        withContext(ioCoroutineContext) {
            // Only String elements are supported, which matches putSet storing the string form of
            // every element.
            return@withContext when {
                elementClass == String::class -> {
                    getSharedPreferences().getStringSet(key, null)
                }
                else -> {
                    // Other element classes are logged and return null without reading the store.
                    logger.warn("SharedPreferencesStorage", { "Can't retrieve value for key: $key as no matching type exists" })
                    null
                }
            }
        }

    /**
     * Store the given value and its corresponding [String] key in the [SharedPreferences].
     *
     * @param key [String] who's value that will be stored in the [SharedPreferences].
     * @param value [T] value corresponding to its [String] key that will be stored in the [SharedPreferences].
     *
     * @return success Was the operation successful.
     */
    suspend fun <T> put(
        key: String,
        value: T,
    ): Boolean =
        withContext(ioCoroutineContext) {
            // Each branch replaces any earlier value under key with a string, so a key last
            // written by putSet becomes a plain string entry.
            when (value) {
                is String -> {
                    getSharedPreferences().edit().putString(key, value).commit()
                }
                is Boolean -> {
                    // true is stored as "true", which get's Boolean branch parses back.
                    getSharedPreferences().edit().putString(key, value.toString()).commit()
                }
                is Int -> {
                    getSharedPreferences().edit().putString(key, value.toString()).commit()
                }
                is Long -> {
                    getSharedPreferences().edit().putString(key, value.toString()).commit()
                }
                is Float -> {
                    getSharedPreferences().edit().putString(key, value.toString()).commit()
                }
                is JSONObject -> {
                    getSharedPreferences().edit().putString(key, value.toString()).commit()
                }
                is ByteArray -> {
                    // Base64.DEFAULT turns arbitrary bytes into text that a string preference can
                    // hold, and get's ByteArray branch decodes it the same way.
                    val encodedByteArray = Base64.encodeToString(value, Base64.DEFAULT)
                    getSharedPreferences().edit().putString(key, encodedByteArray).commit()
                }
                is InputStream -> {
                    withContext(ioCoroutineContext) {
                        // reset rewinds to the stream's last mark (the start, for a
                        // ByteArrayInputStream with no mark), so bytes the caller already consumed
                        // are still stored; a stream without mark support is read from where it is.
                        if (value.markSupported()) value.reset()
                    }
                    // Reads the rest of the stream as UTF-8 text; use closes the stream
                    // afterwards, so the caller cannot read it again.
                    getSharedPreferences().edit().putString(key, value.bufferedReader().use { it.readText() }).commit()
                }
                is DataModel -> {
                    // Gson serialises the model's fields to JSON, which getDataModel parses back.
                    getSharedPreferences().edit().putString(
                        key,
                        gson.toJson(value),
                    ).commit()
                }
                is Collection<*> -> {
                    // Collections are stored as a Gson JSON array string, not through
                    // putStringSet, so getSet does not read them back.
                    getSharedPreferences().edit().putString(
                        key,
                        gson.toJson(value),
                    ).commit()
                }
                else -> {
                    // Unsupported values, for example a Double, a Map or null, are logged at debug
                    // level and nothing is written.
                    logger.debug("SharedPreferencesStorage", { "Can't store value: $value (for key: $key) as no matching type exists" })
                    false
                }
            }
        }

    /**
     * Store the set of values and their corresponding [String] key in the [SharedPreferences].
     *
     * @param key [String] who's value that will be stored in the [SharedPreferences].
     * @param value Set of [T] values, each corresponding to its [String] key, that will be stored in the [SharedPreferences].
     * @param elementClass [KClass] type of the value <T> to retrieve from the [SharedPreferences].
     *
     * @return success Was the operation successful.
     */
    suspend fun <T : Any> putSet(key: String, value: Set<T>, elementClass: KClass<T>): Boolean =
        withContext(ioCoroutineContext) {
            // elementClass is compared with String::class, and elements are converted with
            // toString before they are stored.
            return@withContext when (elementClass) {
                String::class -> {
                    // Replaces any earlier value under key; an empty set is stored as an empty
                    // set, not removed.
                    getSharedPreferences().edit().putStringSet(
                        key,
                        value.map { it.toString() }.toSet(),
                    ).commit()
                }
                else -> {
                    // Any other elementClass writes nothing and returns false.
                    logger.debug("SharedPreferencesStorage", { "Can't store value: $value as no matching type exists" })
                    false
                }
            }
        }

    /**
     * Remove the [String] key and its associated value from the [SharedPreferences].
     *
     * @param key [String] key to look up in the [SharedPreferences].
     *
     * @return success Was the operation successful.
     */
    suspend fun remove(key: String): Boolean =
        withContext(ioCoroutineContext) {
            // An absent key skips the write and counts as success, so the result is false only
            // when the commit for an existing key fails.
            if (getSharedPreferences().contains(key)) {
                getSharedPreferences().edit().remove(key).commit()
            } else {
                true
            }
        }
}
