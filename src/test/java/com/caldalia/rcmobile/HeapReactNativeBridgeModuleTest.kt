/*
 * Exercises HeapReactNativeBridgeModule against the in-memory HeapBridgeSupport stub under
 * Robolectric. Calls from JavaScript enter through handleInvocation and are answered on a promise;
 * calls from the SDK leave through sendInvocation as Invocation events, which land in the events
 * queue. What the stub is told through handleResult is read back from its "Heap" log tag. Since
 * the module works on its own thread, results() waits on await() first and sorts the lines so
 * their order is fixed.
 */
package com.caldalia.rcmobile

import com.facebook.react.bridge.DynamicFromObject
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import io.heap.react.core.HeapReactNativeBridgeModule
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HeapReactNativeBridgeModuleTest {

    private val events = LinkedBlockingQueue<Pair<String, Any?>>()
    private val module = module(JsContext { name, data -> events.put(name to data) })

    private fun module(context: ReactApplicationContext) = modules(context)["HeapReactNativeBridge"] as HeapReactNativeBridgeModule

    /** What the SDK was told through handleResult, as it logs it, once the modules' threads are done. */
    private fun results(vararg modules: HeapReactNativeBridgeModule): List<String> {
        modules.forEach { it.await() }
        return ShadowLog.getLogsForTag("Heap").map { it.msg }.sorted()
    }

    @Test
    fun handleInvocationResolvesWithTheSdkAnswer() {
        // identify stores the identity in the stub, so getIdentity on the same module resolves
        // with it.
        assertEquals(listOf("resolve", null), module.invoke("identify", JavaOnlyMap.of("identity", "user-7")))
        assertEquals(listOf("resolve", "user-7"), module.invoke("getIdentity", JavaOnlyMap()))
    }

    @Test
    fun handleInvocationRejectsWithTheCodeOfTheFailure() {
        // Every method of this map throws an exception that is neither stub exception, which must
        // come back as UNKNOWN; the unknown flush gives NOT_IMPLEMENTED, and track without an
        // event string gives BAD_ARGS.
        val unreadable = Proxy.newProxyInstance(ReadableMap::class.java.classLoader, arrayOf(ReadableMap::class.java)) { _, _, _ ->
            throw IllegalStateException()
        } as ReadableMap
        assertEquals("NOT_IMPLEMENTED", module.invoke("flush", JavaOnlyMap())[1])
        assertEquals("BAD_ARGS", module.invoke("track", JavaOnlyMap.of("properties", JavaOnlyMap()))[1])
        assertEquals("UNKNOWN", module.invoke("track", unreadable)[1])
    }

    @Test
    fun sendInvocationEmitsAnInvocationEventToListeners() {
        module.addListener("Invocation")
        module.bridgeSupport.delegate!!.sendInvocation("heapIdentity", mapOf("count" to 3L), "callback-1")
        // The Long 3 arrives as the double 3.0 on the JavaScript side.
        val event = JavaOnlyMap.of("type", "invocation", "method", "heapIdentity", "arguments", JavaOnlyMap.of("count", 3.0), "callbackId", "callback-1")
        assertEquals("Invocation" to event, events.poll(5, SECONDS))
    }

    @Test
    fun invocationsFailAtOnceWithoutListenersOrWhenEmitThrows() {
        // The first call meets no listener; the second follows one add and one removal, so the
        // count is back to zero. The third has a listener, but emitting on a plain
        // ReactApplicationContext throws. Each callback is answered with the failure and no event
        // reaches the queue.
        module.sendInvocation("heapIdentity", null, "callback-1")
        module.addListener("Invocation")
        module.removeListeners(1)
        module.bridgeSupport.delegate!!.sendInvocation("heapIdentity", null, "callback-2")
        val withoutJavaScript = module(ReactApplicationContext(RuntimeEnvironment.getApplication()))
        withoutJavaScript.addListener("Invocation")
        withoutJavaScript.sendInvocation("heapIdentity", null, "callback-3")
        val results = results(module, withoutJavaScript)
        assertEquals(listOf(1, 2).map { "result callback-$it: data null, error Bridge has no listeners." }, results.take(2))
        assertTrue(results[2].startsWith("result callback-3: data null, error Sending invocation failed with"))
        assertEquals(3, results.size)
        assertEquals(null, events.poll())
    }

    @Test
    fun handleResultHandsTheSdkTheData() {
        module.handleResult("callback-1", DynamicFromObject(JavaOnlyMap.of("count", 5.0)), null)
        assertEquals(listOf("result callback-1: data {count=5.0}, error null"), results(module))
    }
}
