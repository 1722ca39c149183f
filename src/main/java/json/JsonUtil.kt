/*
 * Wraps a single Gson instance for converting between JSON and objects. Input comes from strings,
 * UTF-8 bytes, streams and files, and lazy per-value streaming is also offered. Callers describe
 * the target as a Class, a TypeDescriptor, a JsonType subclass or a reified type.
 */
package json

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import serialization.TypeDescriptor
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** Gson-based JSON reading and writing for the app's model objects. */
object JsonUtil {

    /**
     * One shared instance, returned by both getGson and mapper.
     */
    private val gson: Gson = Gson()

    @JvmStatic
    fun getGson(): Gson = gson

    @JvmStatic
    fun mapper(): Gson = gson

    @JvmStatic
    fun toJson(obj: Any?): String = gson.toJson(obj)

    @JvmStatic
    fun toJsonString(obj: Any?): String = gson.toJson(obj)

    /**
     * A null string gives null instead of reaching Gson.
     */
    @JvmStatic
    fun <T> fromJson(json: String?, cls: Class<T>): T? {
        if (json == null) {
            return null
        }
        return gson.fromJson(json, cls)
    }

    @JvmStatic
    fun <T> fromJson(bytes: ByteArray?, cls: Class<T>): T? {
        if (bytes == null) {
            return null
        }
        return gson.fromJson(String(bytes, Charsets.UTF_8), cls)
    }

    fun <T> fromJson(json: String, type: TypeDescriptor<T>): T = gson.fromJson(json, type.getType())

    /**
     * The anonymous TypeToken keeps generic arguments; for example, fromJson<List<Item>>(bytes)
     * yields Items rather than raw maps.
     */
    inline fun <reified T> fromJson(bytes: ByteArray): T? =
        getGson().fromJson<T>(String(bytes, Charsets.UTF_8), object : TypeToken<T>() {}.type)

    /**
     * The cast is unchecked: the keys are assumed to be strings, and values of type V are not
     * verified.
     */
    @Suppress("UNCHECKED_CAST")
    fun <V, M : Map<*, *>> fromJson(input: InputStream, mapClass: Class<M>): Map<String, V>? =
        gson.fromJson(InputStreamReader(input, Charsets.UTF_8), mapClass) as Map<String, V>?

    @JvmStatic
    fun <T> fromJsonType(bytes: ByteArray, type: JsonType<T>): T =
        gson.fromJson(String(bytes, Charsets.UTF_8), typeArgumentOf(type))

    /**
     * The use block closes the reader, and with it the given stream. A null stream gives null.
     */
    @JvmStatic
    fun <T> g(input: InputStream?, cls: Class<T>): T? {
        if (input == null) {
            return null
        }
        return InputStreamReader(input, Charsets.UTF_8).use { gson.fromJson(it, cls) }
    }

    fun <T> fromJsonStreaming(input: InputStream, cls: Class<T>): JsonStream<T> = stream(input, cls)

    fun <T, C : T> fromJsonStreamingGson(input: InputStream, cls: Class<C>): JsonStream<T> = stream(input, cls)

    fun writeToFile(obj: Any, file: File) {
        file.writeText(toJson(obj), Charsets.UTF_8)
    }

    /**
     * Any exception, such as a missing file or malformed JSON, becomes null.
     */
    fun <T> readFromFile(file: File, cls: Class<T>): T? {
        return try {
            fromJson(file.readText(Charsets.UTF_8), cls)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A lenient reader accepts several top-level values one after another. hasNext stays true
     * until END_DOCUMENT, and each next call parses one value. The caller closes the stream.
     */
    private fun <T> stream(input: InputStream, cls: Class<out T>): JsonStream<T> {
        val reader = JsonReader(InputStreamReader(input, Charsets.UTF_8))
        reader.isLenient = true
        return object : JsonStream<T> {
            override fun hasNext(): Boolean = reader.peek() != JsonToken.END_DOCUMENT

            override fun next(): T {
                if (!hasNext()) {
                    throw NoSuchElementException()
                }
                return gson.fromJson<T>(reader, cls)
            }

            override fun close() {
                reader.close()
            }
        }
    }

    /**
     * Looks only at the direct superclass and interfaces of the object's class and returns the
     * argument X of JsonType<X>. A non-generic direct JsonType throws NoSuchElementException from
     * first.
     */
    private fun typeArgumentOf(type: JsonType<*>): Type {
        val supertypes = listOf(type.javaClass.genericSuperclass) + type.javaClass.genericInterfaces
        val parameterized = supertypes.filterIsInstance<ParameterizedType>()
            .first { it.rawType == JsonType::class.java }
        return parameterized.actualTypeArguments[0]
    }
}
