// Stand-in for the Cloud Firestore Android SDK: snapshots of documents and query results read from the in-memory
// store, FieldValue, the exception type, and the mapping between stored fields and the app's model classes.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

class DocumentSnapshot internal constructor(val id: String, private val fields: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>?
        get() = fields as Map<String, Any>?

    fun exists(): Boolean = fields != null

    fun getString(field: String): String? = fields?.get(field) as String?

    fun <T> toObject(valueType: Class<T>): T? = fields?.let { FieldMapper.toObject(it, valueType) }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean
        get() = documents.isEmpty()
}

abstract class FieldValue internal constructor() {
    internal abstract fun applyTo(current: Any?): Any?

    companion object {
        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue = object : FieldValue() {
            override fun applyTo(current: Any?): Any? {
                val list = (current as? List<*>).orEmpty().toMutableList()
                elements.map { FieldMapper.toValue(it) }.forEach { if (it !in list) list.add(it) }
                return list
            }
        }

        @JvmStatic
        fun arrayRemove(vararg elements: Any): FieldValue = object : FieldValue() {
            override fun applyTo(current: Any?): Any? {
                val removed = elements.map { FieldMapper.toValue(it) }
                return (current as? List<*>).orEmpty().filter { it !in removed }
            }
        }
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    /**
     * Only NOT_FOUND exists here, while the SDK's Code has many more values.
     */
    enum class Code { NOT_FOUND }
}

/** Turns objects into stored values (numbers as Long/Double, objects as maps of their fields) and back. */
internal object FieldMapper {
    private val idChars = ('A'..'Z') + ('a'..'z') + ('0'..'9')

    fun autoId(): String = (1..20).map { idChars.random() }.joinToString("")

    @Suppress("UNCHECKED_CAST")
    fun toFields(data: Any): Map<String, Any?> = toValue(data) as Map<String, Any?>

    /**
     * Arrays become lists here, while the SDK refuses to serialize arrays.
     */
    fun toValue(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is FieldValue -> value
        is Double, is Float -> value.toDouble()
        is Number -> value.toLong()
        is Enum<*> -> value.name
        is Map<*, *> -> value.entries.associate { it.key.toString() to toValue(it.value) }
        is Collection<*> -> value.map { toValue(it) }
        is Array<*> -> value.map { toValue(it) }
        else -> fieldsOf(value.javaClass).associate { it.name to toValue(it.get(value)) }
    }

    /** [changes] laid over [old]; FieldValue entries are applied to what they replace. */
    fun merge(old: Map<String, Any?>, changes: Map<String, Any?>): Map<String, Any?> =
        old + changes.mapValues { (key, value) -> if (value is FieldValue) value.applyTo(old[key]) else value }

    /**
     * Values of mixed types in one ordered field make the sort throw, while the SDK orders them by
     * type.
     */
    fun comparable(value: Any?): Comparable<*>? = when (value) {
        is Number -> value.toDouble()
        is Comparable<*> -> value
        else -> value?.toString()
    }

    fun <T> toObject(fields: Map<String, Any?>, type: Class<T>): T {
        val constructor = type.getDeclaredConstructor().apply { isAccessible = true }
        val result = constructor.newInstance()
        for (field in fieldsOf(type)) {
            if (fields.containsKey(field.name)) field.set(result, convert(fields[field.name], field.genericType))
        }
        return result
    }

    private fun fieldsOf(type: Class<*>): List<Field> = generateSequence(type) { it.superclass }
        .takeWhile { it != Any::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }
        .toList()

    @Suppress("UNCHECKED_CAST")
    private fun convert(value: Any?, type: Type): Any? {
        if (value == null) return null
        if (type is WildcardType) return convert(value, type.upperBounds[0])
        val raw = (if (type is ParameterizedType) type.rawType else type) as Class<*>
        return when {
            List::class.java.isAssignableFrom(raw) -> {
                val element = (type as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
                (value as List<*>).map { convert(it, element) }
            }
            raw == java.lang.Long.TYPE || raw == java.lang.Long::class.java -> (value as Number).toLong()
            // Values outside Int range wrap here, while the SDK throws on them.
            raw == Integer.TYPE || raw == Integer::class.java -> (value as Number).toInt()
            raw == java.lang.Double.TYPE || raw == java.lang.Double::class.java -> (value as Number).toDouble()
            raw == java.lang.Float.TYPE || raw == java.lang.Float::class.java -> (value as Number).toFloat()
            raw.isEnum -> raw.enumConstants.first { (it as Enum<*>).name == value }
            value is Map<*, *> && !Map::class.java.isAssignableFrom(raw) -> toObject(value as Map<String, Any?>, raw)
            else -> value
        }
    }
}
