// Stand-in for the Heap analytics SDK core's logger, which no registry serves: it writes to android.util.Log.
package io.heap.core.logs

import android.util.Log

object HeapLogger {

    fun error(message: String, source: String?, throwable: Throwable?) {
        Log.e(source, message, throwable)
    }
}
