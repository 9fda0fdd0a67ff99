/*
 * Pins down the conversions between React Native's readable, writable and dynamic values and plain
 * Kotlin collections, using JavaOnlyMap and JavaOnlyArray so no native maps are needed.
 */
package com.caldalia.rcmobile

import com.facebook.react.bridge.DynamicFromObject
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import io.heap.react.core.toAny
import io.heap.react.core.toList
import io.heap.react.core.toMap
import io.heap.react.core.toWritable
import io.heap.react.core.toWritableMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Test
    fun readableValuesBecomeNestedStandardCollections() {
        // Nesting runs both ways: a list inside a map, holding a map and a list.
        val readable = JavaOnlyMap.of("list", JavaOnlyArray.of(JavaOnlyMap.of("on", true), JavaOnlyArray.of("a")), "n", 1.5)
        assertEquals(mapOf("list" to listOf(mapOf("on" to true), listOf("a")), "n" to 1.5), readable.toMap())
        assertEquals(listOf(mapOf("n" to 1.5)), JavaOnlyArray.of(JavaOnlyMap.of("n", 1.5)).toList())
    }

    @Test
    fun longsStayExactOnlyWhileTheyFitAnInt() {
        // 42 fits an Int and stays exact; three billion exceeds Int.MAX_VALUE, 2,147,483,647, so
        // it becomes the double 3.0E9.
        assertEquals(42, 42L.toWritable())
        assertEquals(3.0E9, 3_000_000_000L.toWritable())
    }

    @Test
    fun standardCollectionsBecomeWritablesWithoutWhatTheyCannotHold() {
        // The float 1.5f widens to 1.5, the null value, the non-string key 7 and the null list
        // item are dropped, and the long 2 compares equal to 2.0.
        val map = mapOf("f" to 1.5f, "none" to null, 7 to "seven", "list" to listOf(mapOf("on" to true), null, listOf("a", 2L)))
        val writable = JavaOnlyMap.of("f", 1.5, "list", JavaOnlyArray.of(JavaOnlyMap.of("on", true), JavaOnlyArray.of("a", 2.0)))
        assertEquals(writable, map.toWritableMap())
    }

    @Test
    fun dynamicValuesBecomeStandardTypesWithNumbersAsDoubles() {
        assertEquals(5.0, DynamicFromObject(5.0).toAny())
        assertEquals(mapOf("list" to listOf("a")), DynamicFromObject(JavaOnlyMap.of("list", JavaOnlyArray.of("a"))).toAny())
        assertEquals(null, DynamicFromObject(null).toAny())
    }
}
