/*
 * Checks the key-value store built by ExampleSdk. Every supported value type should round-trip
 * through put and the matching getter. Values of 2 MiB or more should land in file storage, while
 * smaller ones stay in SharedPreferences storage. Rewriting a key with a value of the other size
 * should remove it from the old backend. The tests also check contains, remove and clear on both
 * present and absent keys, reading the two backends directly where placement matters.
 */
package com.linkedin.audiencenetwork.core

import com.linkedin.audiencenetwork.ExampleSdk
import com.linkedin.audiencenetwork.core.data.DataModel
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyValueStoreTest {
    /**
     * Implements DataModel so getDataModel can rebuild it as this class; data-class equality lets
     * assertEquals compare it field by field.
     */
    data class Profile(val name: String, val age: Int) : DataModel

    private val mebibyte = 1024 * 1024
    /**
     * Only the store is kept from the SDK built here.
     */
    private val store = ExampleSdk(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1/token", true).keyValueStore

    /**
     * Byte i holds i mod 251: index 250 holds 250, which is -6 as a signed byte, and index 251
     * wraps to 0, so the content is not one repeated value.
     */
    private fun bytes(size: Int) = ByteArray(size) { (it % 251).toByte() }

    @Test
    fun storesAndReadsBackEveryType() = runBlocking {
        assertTrue(store.put("string", "text"))
        store.put("boolean", true)
        store.put("int", 42)
        store.put("long", 1L shl 40)
        store.put("float", 1.5f)
        // Both the set put and getSet take the element class.
        store.put("set", setOf("a", "b"), String::class)
        store.put("json", JSONObject().put("k", "v"))
        store.put("bytes", byteArrayOf(1, 2, 3))
        // The stream's content is expected to read back through getInputStream as the same text.
        store.put("stream", ByteArrayInputStream("streamed".toByteArray()))
        store.put("model", Profile("Ann", 3))

        assertEquals("text", store.getString("string"))
        assertEquals(true, store.getBoolean("boolean"))
        assertEquals(42, store.getInt("int"))
        assertEquals(1L shl 40, store.getLong("long"))
        assertEquals(1.5f, store.getFloat("float"))
        assertEquals(setOf("a", "b"), store.getSet("set", String::class))
        assertEquals("v", store.getJSONObject("json")?.getString("k"))
        assertArrayEquals(byteArrayOf(1, 2, 3), store.getByteArray("bytes"))
        assertEquals("streamed", store.getInputStream("stream")?.bufferedReader()?.readText())
        assertEquals(Profile("Ann", 3), store.getDataModel("model", Profile::class))
        assertTrue(store.contains("model"))
        assertTrue(store.remove("model"))
        assertFalse(store.contains("model"))
        // After remove, getDataModel gives null, the same as for a key that was never stored.
        assertNull(store.getDataModel("model", Profile::class))
    }

    @Test
    fun valuesGoToFilesFromTwoMebibytes() = runBlocking {
        // 2 * 1,048,576 - 1 = 2,097,151 bytes should stay in SharedPreferences storage, while
        // exactly 2,097,152 bytes should go to file storage, so the file threshold includes 2 MiB
        // itself.
        val under = bytes(2 * mebibyte - 1)
        val at = bytes(2 * mebibyte)
        store.put("under", under)
        store.put("at", at)
        // A stream holding the same 2 MiB is expected to read back whole.
        store.put("stream", ByteArrayInputStream(at))

        // The backends are queried directly to see where each value landed.
        assertTrue(store.sharedPreferencesStorage.contains("under"))
        assertFalse(store.fileStorage.contains("under"))
        assertTrue(store.fileStorage.contains("at"))
        assertFalse(store.sharedPreferencesStorage.contains("at"))
        assertArrayEquals(under, store.getByteArray("under"))
        assertArrayEquals(at, store.getByteArray("at"))
        assertArrayEquals(at, store.getInputStream("stream")?.readBytes())
    }

    @Test
    fun fileStreamsAreStoredWhole() = runBlocking {
        val file = File.createTempFile("stream", ".txt").apply { writeText("from a file") }
        // A FileInputStream's content is expected to be stored in full, both through the store and
        // through its SharedPreferences backend directly, where it reads back as a String.
        assertTrue(store.put("stream", FileInputStream(file)))
        assertEquals("from a file", store.getInputStream("stream")?.bufferedReader()?.readText())
        assertTrue(store.sharedPreferencesStorage.put("direct", FileInputStream(file)))
        assertEquals("from a file", store.sharedPreferencesStorage.get("direct", String::class))
    }

    @Test
    fun keyMovesBetweenBackends() = runBlocking {
        store.put("key", bytes(2 * mebibyte))
        // A small value written over a large one must leave file storage without the key.
        store.put("key", "small now")
        assertFalse(store.fileStorage.contains("key"))
        assertEquals("small now", store.getString("key"))

        // The JSON text is 2,097,152 'x' characters plus 11 characters of key, quotes and braces,
        // so it crosses the 2 MiB line and goes to file storage.
        val large = JSONObject().put("blob", "x".repeat(2 * mebibyte))
        store.put("key", large)
        assertFalse(store.sharedPreferencesStorage.contains("key"))
        // Once the key holds JSON in file storage only, getString finds nothing and gives null.
        assertNull(store.getString("key"))
        assertEquals(large.toString(), store.getJSONObject("key").toString())
    }

    @Test
    fun absentKeysAreNeitherContainedNorRemoved() = runBlocking {
        assertFalse(store.contains("absent"))
        // remove reports false for a key that was never stored.
        assertFalse(store.remove("absent"))
        assertNull(store.getString("absent"))
    }

    @Test
    fun clearEmptiesBothBackends() = runBlocking {
        store.put("small", "text")
        store.put("large", bytes(2 * mebibyte))
        // clear is expected to report true and empty both backends.
        assertTrue(store.clear())
        assertFalse(store.contains("small"))
        assertFalse(store.contains("large"))
        assertNull(store.getByteArray("large"))
    }
}
