package io.heap.react.core

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/**
 * Converts a [ReadableMap] to a map with values of standard Java types as represented by [ReadableType].
 */
fun ReadableMap.toMap(): Map<Any?, Any?> {
    // Nested maps and arrays are converted recursively, so the result holds only standard
    // collections and scalars.
    return this.entryIterator.asSequence().map { (key, value) ->
        key to when (value) {
            is ReadableMap -> value.toMap()
            is ReadableArray -> value.toList()
            else -> value
        }
    }.toMap()
}

/**
 * Converts a [ReadableArray] to a list with values of standard Java types as represented by [ReadableType].
 */
fun ReadableArray.toList(): List<Any?> {
    return this.toArrayList().map { item ->
        when (item) {
            is ReadableArray -> item.toList()
            is ReadableMap -> item.toMap()
            else -> item
        }
    }
}

/**
 * Given an object with values of standard Java types, returns a value that can be stored in a
 * [WritableMap] or [WritableArray].
 *
 * Maps and lists are converted, longs become ints when they fit and doubles otherwise; anything else is
 * returned as is.
 */
fun Any.toWritable(): Any {
    // A long that fits stays exact as an Int, e.g. 42L becomes 42. 3_000_000_000L exceeds
    // 2_147_483_647 and becomes 3.0E9.
    return when (val value = this) {
        is Map<*, *> -> value.toWritableMap()
        is List<*> -> value.toWritableArray()
        is Long -> if (value.toInt().toLong() == value) {
            value.toInt()
        } else {
            value.toDouble()
        }
        else -> value
    }
}

/**
 * Converts a map with values of standard Java types to a [WritableMap].
 */
fun Map<*, *>.toWritableMap(): WritableMap {
    return Arguments.createMap().apply {
        for ((key, value) in this@toWritableMap) {
            // WritableMap only supports entries with string keys.
            if (key !is String) continue

            // Double and Float must be tested before Number, which also matches them and would
            // truncate 1.5 to 1. Null values and unmatched types add no key.
            when (val writableValue = value?.toWritable()) {
                is Boolean -> putBoolean(key, writableValue)
                is Double -> putDouble(key, writableValue)
                is Float -> putDouble(key, writableValue.toDouble())
                is Number -> putInt(key, writableValue.toInt())
                is String -> putString(key, writableValue)
                is WritableArray -> putArray(key, writableValue)
                is WritableMap -> putMap(key, writableValue)
            }
        }
    }
}

/**
 * Converts a list with values of standard Java types to a [WritableArray].
 */
fun List<*>.toWritableArray(): WritableArray {
    return Arguments.createArray().apply {
        for (value in this@toWritableArray) {
            // Null and unmatched items are skipped, so the array can be shorter than the list.
            when (val writableValue = value?.toWritable()) {
                is Boolean -> pushBoolean(writableValue)
                is Double -> pushDouble(writableValue)
                is Float -> pushDouble(writableValue.toDouble())
                is Number -> pushInt(writableValue.toInt())
                is String -> pushString(writableValue)
                is WritableArray -> pushArray(writableValue)
                is WritableMap -> pushMap(writableValue)
            }
        }
    }
}

/**
 * Converts a React Native [Dynamic] value to an object of corresponding common Java types.
 */
fun Dynamic.toAny(): Any? {
    // Null and any type not listed yield null.
    return when (type) {
        ReadableType.Array -> asArray().toList()
        ReadableType.Boolean -> asBoolean()
        ReadableType.Map -> asMap().toMap()
        // JavaScript has a single number type, so integral values are also returned as a Double.
        ReadableType.Number -> asDouble()
        ReadableType.String -> asString()
        else -> null
    }
}
