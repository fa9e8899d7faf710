package app.logging

import android.util.Log

/**
 * The app's one error log: caught exceptions and diagnostic messages go to logcat. The code
 * calls it under several spellings (logger.d, instance.log, logException, ...): they all end in
 * log.
 */
object ErrorLogger {
    private const val TAG = "ErrorLogger"

    @JvmField
    val logger = this

    @JvmField
    val instance = this

    @JvmStatic
    fun log(e: Throwable?) {
        Log.e(TAG, e?.message, e)
    }

    @JvmStatic
    fun log(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic
    fun d(e: Throwable?) = log(e)

    @JvmStatic
    fun logException(e: Throwable?) = log(e)

    @JvmStatic
    fun logError(e: Throwable?) = log(e)

    @JvmStatic
    fun exception(e: Throwable?) = log(e)

    @JvmStatic
    fun logDebug(e: Throwable?) = log(e)

    @JvmStatic
    fun debug(message: String) = log(message)

    @JvmStatic
    fun error(message: String) = log(message)

    @JvmStatic
    fun trace(message: String) = log(message)
}
