// Not a test: it plays React Native's part under Robolectric. It takes MainApplication's packages,
// creates their modules and calls them as JavaScript would, printing what comes back. The tests reuse
// its host functions. Run it with: mvn -B -q test -Dtest=ReactHostExample
package com.caldalia.rcmobile

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.os.Process
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.DynamicFromObject
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import io.heap.react.core.HeapReactNativeBridgeModule
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess

/** A context whose JavaScript side hands each emitted event to [onEvent]. */
class JsContext(private val onEvent: (String, Any?) -> Unit) : ReactApplicationContext(RuntimeEnvironment.getApplication()) {

    /**
     * Every JavaScript module requested is answered with the same emitter forwarding to onEvent;
     * the cast is unchecked, so this serves only callers that want RCTDeviceEventEmitter.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> onEvent(name, data) } as T
}

/** The modules of MainApplication's packages, created as React Native creates them, by name. */
@Suppress("UNCHECKED_CAST")
fun modules(context: ReactApplicationContext): Map<String, NativeModule> {
    // getPackages is protected on ReactNativeHost, so it is found there by reflection and made
    // accessible; invoking it still runs MainApplication's override.
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    // The cast holds only when Robolectric's application is MainApplication.
    val packages = getPackages.invoke((RuntimeEnvironment.getApplication() as MainApplication).reactNativeHost)
    // TurboReactPackage instances are skipped, so their modules never appear; the rest are keyed
    // by getName, and a later duplicate name replaces an earlier module.
    return (packages as List<ReactPackage>).filter { it !is TurboReactPackage }
        .flatMap { it.createNativeModules(context) }.associateBy { it.name }
}

/**
 * Builds the entries the shadow ActivityManager reports as running; only pid and importance are
 * set.
 */
fun process(pid: Int, importance: Int) = RunningAppProcessInfo().also { it.pid = pid; it.importance = importance }

/** Calls handleInvocation and waits for the promise: listOf("resolve", value) or listOf("reject", code, message, error). */
internal fun HeapReactNativeBridgeModule.invoke(method: String, arguments: ReadableMap): List<Any?> {
    // A queue because the promise may be settled on the module's own thread.
    val answers = LinkedBlockingQueue<List<Any?>>()
    // The proxy records whichever Promise method runs, its arguments spread after the name, and
    // returns null for Promise's void methods.
    val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, called, args ->
        answers.put(listOf(called.name, *args)); null
    }
    handleInvocation(method, arguments, promise as Promise)
    // Waits at most five seconds; if nothing settles the promise, poll gives null and !! throws.
    return answers.poll(5, SECONDS)!!
}

/** Waits until the module's thread has run everything handed to it so far. */
internal fun HeapReactNativeBridgeModule.await() {
    val done = CountDownLatch(1)
    // The latch is queued after all earlier tasks, so its countdown marks them done, provided the
    // module's thread runs tasks in order.
    executeAsync { done.countDown() }
    // The timeout's result is ignored, so this returns after five seconds even if the tasks are
    // unfinished.
    done.await(5, SECONDS)
}

@RunWith(RobolectricTestRunner::class)
class ReactHostExample {

    @Test
    fun run() {
        val context = JsContext { name, data -> println("JavaScript got event $name: $data") }
        val modules = modules(context)
        println("Modules found: ${modules.keys}")

        val appControl = modules["AppControlModule"] as AppControlModule
        // Only 4102, cached, should print as killed; 4101 is foreground.
        val processes = listOf(process(4101, RunningAppProcessInfo.IMPORTANCE_FOREGROUND), process(4102, RunningAppProcessInfo.IMPORTANCE_CACHED))
        shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(processes)
        appControl.killAllBackgroundProcesses()
        processes.forEach { println("killAllBackgroundProcesses: ${it.pid} at importance ${it.importance} killed: ${ShadowProcess.wasKilled(it.pid)}") }

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        context.onHostResume(activity)
        appControl.exitApp()
        println("exitApp: activity finished: ${activity.isFinishing}, own process killed: ${ShadowProcess.wasKilled(Process.myPid())}")

        // From here the stub's Heap log lines print as well, showing what track and handleResult
        // receive.
        ShadowLog.stream = System.out
        val heap = modules["HeapReactNativeBridge"] as HeapReactNativeBridgeModule
        // The last two calls reject, an empty track and the unknown flush; take(3) prints the code
        // and message but not the exception.
        listOf(
            "track" to JavaOnlyMap.of("event", "Opened", "properties", JavaOnlyMap.of("screen", "home")),
            "identify" to JavaOnlyMap.of("identity", "user-7"),
            "getIdentity" to JavaOnlyMap(),
            "track" to JavaOnlyMap(),
            "flush" to JavaOnlyMap(),
        ).forEach { (method, arguments) -> println("handleInvocation $method $arguments: ${heap.invoke(method, arguments).take(3)}") }

        heap.addListener("Invocation")
        // Goes straight to the delegate, the SDK's path, after a listener is added so the emit is
        // not refused.
        heap.bridgeSupport.delegate!!.sendInvocation("heapIdentity", mapOf("count" to 3L), "callback-1")
        heap.await()
        // Answers the callback sent above; the stub logs its data as 5.0.
        heap.handleResult("callback-1", DynamicFromObject(5.0), null)
        heap.await()
    }
}
