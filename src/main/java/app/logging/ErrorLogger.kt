package app.logging

import android.util.Log

/** The app's one error log: caught exceptions and diagnostic messages go to logcat. */
object ErrorLogger {
    private const val TAG = "ErrorLogger"

    @JvmStatic
    fun log(e: Throwable?) {
        Log.e(TAG, e?.message, e)
    }

    @JvmStatic
    fun log(message: String) {
        Log.d(TAG, message)
    }
}
