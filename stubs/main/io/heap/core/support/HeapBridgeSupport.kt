// Stand-in for the Heap analytics SDK core's bridge support, which no registry serves: it keeps in
// memory what it is told, answers from that and writes to android.util.Log; it sends nothing anywhere.
package io.heap.core.support

import android.content.Context
import android.util.Log

class InvalidParametersException(message: String) : Exception(message)

class UnknownMethodException(message: String) : Exception(message)

class HeapBridgeSupport(context: Context) {

    interface Delegate {
        fun sendInvocation(method: String, arguments: Map<*, *>?, callbackId: String?)
    }

    var delegate: Delegate? = null

    private var identity: String? = null

    fun handleInvocation(method: String, arguments: Map<*, *>): Any? = when (method) {
        "track" -> { Log.i(TAG, "track ${arguments.string("event")} ${arguments["properties"]}"); null }
        "identify" -> { identity = arguments.string("identity"); null }
        "getIdentity" -> identity
        else -> throw UnknownMethodException("Unknown method $method.")
    }

    fun handleResult(callbackId: String, data: Any?, error: String?) {
        Log.i(TAG, "result $callbackId: data $data, error $error")
    }

    private fun Map<*, *>.string(key: String) =
        this[key] as? String ?: throw InvalidParametersException("$key must be a string.")

    private companion object {
        const val TAG = "Heap"
    }
}
