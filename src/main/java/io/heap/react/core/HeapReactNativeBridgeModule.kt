package io.heap.react.core

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import io.heap.core.logs.HeapLogger
import io.heap.core.support.HeapBridgeSupport
import io.heap.core.support.InvalidParametersException
import io.heap.core.support.UnknownMethodException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The Heap React Native bridge module, which implements communication between the Java runtime and
 * the JavaScript runtime.
 *
 * @param reactContext the [ReactApplicationContext] the bridge module is running on
 */
internal class HeapReactNativeBridgeModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(
    reactContext,
), HeapBridgeSupport.Delegate {

    companion object {

        // MARK: - Constants

        /**
         * The name of the module, as exported to the JavaScript runtime.
         */
        const val NAME = "HeapReactNativeBridge"
    }

    /**
     * The number of listeners that are subscribed to events from the bridge.
     */
    @Volatile
    private var listenerCount = 0

    /**
     * The bridge support instance for the receiver.
     */
    internal val bridgeSupport: HeapBridgeSupport =
        HeapBridgeSupport(reactContext)

    /**
     * The dispatch queue used for asynchronous operations on the receiver.
     */
    private val asyncExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

    // MARK: - Functions

    /**
     * Schedules a block of operations for execution on the background thread of receiver.
     */
    fun executeAsync(block: () -> Unit) {
        // Multiple sources can be using the executor in parallel.
        synchronized(asyncExecutor) {
            // If the executor has been shut down, the block is dropped without running and without
            // being logged.
            if (asyncExecutor.isShutdown) return

            // The single worker thread runs blocks one at a time in submission order, so
            // invocations and results are handled one after another.
            asyncExecutor.execute {
                try {
                    block()
                } catch (death: ThreadDeath) {
                    // Preserve the original exception semantics; the process is dying.
                    throw death
                } catch (e: Throwable) {
                    // Errors are logged and not rethrown, so they never crash the app.
                    HeapLogger.error("Heap encountered an error in the runtime bridge", NAME, e)
                }
            }
        }
    }

    /**
     * Shuts down the background thread when React Native tears the module down, e.g. on a reload.
     */
    override fun invalidate() {
        super.invalidate()
        synchronized(asyncExecutor) { asyncExecutor.shutdown() }
    }

    // MARK: - React Methods

    @ReactMethod
    fun handleInvocation(method: String, arguments: ReadableMap, promise: Promise) {
        this.executeAsync {
            try {
                // Convert the returned object from the bridge support to a writable value.
                val returnValue = bridgeSupport.handleInvocation(method, arguments.toMap())
                // A null result resolves the promise with null. Any other value is converted so
                // longs, maps and lists can cross the bridge.
                promise.resolve(returnValue?.toWritable())
            } catch (e: UnknownMethodException) {
                // The distinct error codes let the JavaScript side tell unknown methods, bad
                // arguments and other failures apart. The catch order runs from most to least
                // specific.
                promise.reject("NOT_IMPLEMENTED", "The method $method is not implemented in the Java runtime.", e)
            } catch (e: InvalidParametersException) {
                promise.reject("BAD_ARGS", "Invalid arguments sent to $method in the Java runtime. See logs for details.", e)
            } catch (t: Throwable) {
                promise.reject("UNKNOWN", "An unknown error occurred while calling $method in the Java runtime. See logs for details.", t)
            }
        }
    }

    @ReactMethod
    fun handleResult(callbackId: String, data: Dynamic, error: String?) {
        this.executeAsync {
            // toAny reads every JavaScript number as a Double, so an integer 5 arrives here as
            // 5.0.
            bridgeSupport.handleResult(callbackId, data.toAny(), error)
        }
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // Assign the delegate when the first listener is added.
        if (listenerCount == 0) bridgeSupport.delegate = this
        // The delegate is not cleared when the count falls back to zero; sendInvocation checks
        // listenerCount instead.
        listenerCount += 1
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // React Native passes the number of listeners removed in a single call, so the count drops
        // by that amount.
        listenerCount -= count
    }

    // MARK: - HeapBridgeSupport.Delegate Implementation

    override fun sendInvocation(method: String, arguments: Map<*, *>?, callbackId: String?) {
        this.executeAsync {
            // Immediately invoke the callback as failed if there is no JavaScript listener to receive the event.
            if (listenerCount == 0) {
                // A null callbackId means no result is awaited, so there is nothing to report as
                // failed.
                if (callbackId != null) {
                    bridgeSupport.handleResult(callbackId, null, "Bridge has no listeners.")
                }
                return@executeAsync
            }

            try {
                // Construct and emit the event with a writable map to be consumed in the bridge.
                val emitter = reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                val event = Arguments.createMap().apply {
                    putString("type", "invocation")
                    putString("method", method)
                    if (arguments != null) {
                        putMap("arguments", arguments.toWritableMap())
                    }
                    if (callbackId != null) {
                        putString("callbackId", callbackId)
                    }
                }
                // The JavaScript side must subscribe to "Invocation" and read the type, method,
                // arguments and callbackId keys set above.
                emitter.emit("Invocation", event)
            } catch (t: Throwable) {
                // Invoke the callback as failed if the invocation throws up.
                if (callbackId != null) {
                    // Emit failures go through the same result path as a missing listener, so a
                    // caller with a callbackId gets an answer either way.
                    bridgeSupport.handleResult(callbackId, null, "Sending invocation failed with $t.")
                }
            }
        }
    }

    override fun getName() = NAME
}
