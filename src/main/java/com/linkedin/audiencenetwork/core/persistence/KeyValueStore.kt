/*
 * Persists typed values under string keys for an SDK module. Every call is a suspend call that
 * does its disk work off the caller's thread.
 */
package com.linkedin.audiencenetwork.core.persistence

import com.linkedin.audiencenetwork.core.data.DataModel
import java.io.InputStream
import kotlin.reflect.KClass
import org.json.JSONObject

interface KeyValueStore {
    suspend fun clear(): Boolean

    suspend fun contains(key: String): Boolean

    suspend fun remove(key: String): Boolean

    /**
     * Each getter returns a nullable type, so callers must handle null; for a primitive such as
     * Boolean the signature leaves null as the only value that differs from a stored false.
     */
    suspend fun getBoolean(key: String): Boolean?

    suspend fun getByteArray(key: String): ByteArray?

    suspend fun <T : DataModel> getDataModel(key: String, modelClass: KClass<T>): T?

    suspend fun getFloat(key: String): Float?

    suspend fun getInputStream(key: String): InputStream?

    suspend fun getInt(key: String): Int?

    suspend fun getJSONObject(key: String): JSONObject?

    suspend fun getLong(key: String): Long?

    suspend fun <T : Any> getSet(key: String, elementClass: KClass<T>): Set<T>?

    suspend fun getString(key: String): String?

    suspend fun put(key: String, value: String): Boolean

    suspend fun put(key: String, value: Boolean): Boolean

    /**
     * Numeric overloads are chosen by the argument's static type at compile time: put(key, 5)
     * resolves to the Int overload and put(key, 5L) to the Long one.
     */
    suspend fun put(key: String, value: Int): Boolean

    suspend fun put(key: String, value: Long): Boolean

    suspend fun put(key: String, value: Float): Boolean

    /**
     * The element class is passed as well because type erasure leaves a Set<T> with no record of T
     * at runtime; getSet takes the same kind of KClass to read the set back.
     */
    suspend fun <T : Any> put(key: String, value: Set<T>, elementClass: KClass<T>): Boolean

    suspend fun put(key: String, data: JSONObject): Boolean

    suspend fun put(key: String, data: ByteArray): Boolean

    suspend fun put(key: String, stream: InputStream): Boolean

    /**
     * Any DataModel value takes this overload, while reading it back through getDataModel needs
     * the concrete class, because the DataModel interface itself names no fields.
     */
    suspend fun put(key: String, model: DataModel): Boolean
}
