/*
 * Thin wrappers over android.util.Log at info, debug and error levels, all under one tag; log
 * takes any value and turns null into "null".
 */
package logging

import android.util.Log

/** The app's log, to Android's log under the tag "ItsMe". */
object Logger {
    private const val TAG = "ItsMe"

    fun log(message: Any?) {
        Log.i(TAG, message.toString())
    }

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun d(error: Throwable, message: String) {
        Log.d(TAG, message, error)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun e(error: Throwable, message: String) {
        Log.e(TAG, message, error)
    }
}

/**
 * A second name for the same object.
 */
typealias AppLog = Logger
