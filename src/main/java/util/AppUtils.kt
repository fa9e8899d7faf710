/*
 * Static helpers for argument checks, cache files, instrument uploads, duration text, thread
 * checks and coroutine plumbing. The cache helpers share getInstrumentDir, which creates an
 * instrument folder under the cache directory on demand. readCacheJson deletes any file it cannot
 * parse. Apart from the segmentAttrs array, the object keeps no state.
 */
package util

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.facebook.internal.b0
import download.video.tiktok.nowatermark.tiktokdownloader.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.reflect.InvocationTargetException
import ld.p_2
import m3.r_2
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ud.l0_2
import ud.o0_2
import ud.o_2
import ud.r0_2
import ud.s_2
import ud.u_2
import ud.x_2
import ud.y_2

object AppUtils {

    /**
     * A null name, null data or missing folder writes nothing. Otherwise an existing file is
     * overwritten, and any write error is dropped.
     */
    @JvmStatic
    fun writeCacheFile(fileName: String?, data: String?) {
        val instrumentDir = getInstrumentDir() ?: return
        if (fileName == null || data == null) return

        val instrumentLogFile = File(instrumentDir, fileName)
        try {
            val outputStream = FileOutputStream(instrumentLogFile)
            outputStream.use { it.write(data.toByteArray(td.a_2.b)) }
        } catch (e: Exception) {
            // Writing the cache file is best effort.
        }
    }


    /**
     * A context that is not an s_2 throws ClassCastException. o0_2.b_2.a is the same key that
     * isScopeActive reads.
     */
    @JvmStatic
    fun newCoroutineScope(context: ed.f): u_2 {
        // Adds a job to the context unless it already has one.
        val contextWithJob = if ((context as s_2).get(o0_2.b_2.a) != null) context else context.plus(r0_2(null))
        return wd.b_2(contextWithJob)
    }

    @JvmStatic
    fun fail(message: String) {
        throw IllegalArgumentException(message)
    }

    /**
     * operationName is left-aligned and padded to 22 characters so the last field lines up; longer
     * names are not cut.
     */
    @JvmStatic
    fun logMessage(baseLog: be.a_2, connectLog: be.c_2, operationName: String) {
        be.d_2.i.fine(
            "${connectLog.f} ${String.format("%-22s", operationName)}: ${baseLog.c}"
        )
    }

    @JvmStatic
    fun hasBroadcastReceivers(context: Context, intent: Intent): Boolean {
        val pm = context.packageManager
        val infos = pm.queryBroadcastReceivers(intent, 0)

        return infos != null && infos.size > 0
    }

    /**
     * A suspended marker from q is returned unchanged so the caller suspends; any other result is
     * replaced by bd.j_2.a.
     */
    @JvmStatic
    fun awaitCoroutine(continuation: ed.d_2<Any?>): Any? {
        val cancellable = ud.g_2<Any?>(com.facebook.appevents.j_2.l(continuation))
        cancellable.r()

        // The interceptor handles the continuation when it can, otherwise the default handler does.
        val handler = cancellable.e.get(ed.e_2.a_2.a) as? y_2 ?: x_2.a
        handler.o0(cancellable)

        val result = cancellable.q()
        return if (result === fd.a_2.COROUTINE_SUSPENDED) result else bd.j_2.a
    }



    fun getFragmentKey(fragment: Fragment): String {
        return fragment.javaClass.name + "-_-" + fragment.hashCode()
    }

    /**
     * Returns false for a missing folder, a null name, or a file that File.delete cannot remove,
     * including one that does not exist.
     */
    @JvmStatic
    fun deleteCacheFile(fileName: String?): Boolean {
        val parentDir = getInstrumentDir() ?: return false
        return fileName?.let { File(parentDir, it).delete() } ?: false
    }


    /**
     * Takes nanoseconds and rounds half away from zero. The bounds sit at 999.5 of the smaller
     * unit, so 1000 of it never appears. For example, 1_234_567 gives (1_234_567 + 500_000) /
     * 1_000_000 = 1, padded to "  1 ms", and -1_500 gives -2000 / 1000 = -2 µs.
     */
    @JvmStatic
    fun formatDuration(time: Long): String {
        val (value, unit) = when {
            // The trailing space keeps every unit string three characters wide.
            time <= -999_500_000 -> ((time - 500_000_000) / 1_000_000_000) to " s "
            time <= -999_500 -> ((time - 500_000) / 1_000_000) to " ms"
            time <= 0 -> ((time - 500) / 1_000) to " \u00b5s"
            time < 999_500 -> ((time + 500) / 1_000) to " \u00b5s"
            time < 999_500_000 -> ((time + 500_000) / 1_000_000) to " ms"
            else -> ((time + 500_000_000) / 1_000_000_000) to " s "
        }
        return String.format("%6s", "${value}${unit}")
    }



    /**
     * Returns null only when the folder is absent and mkdirs fails, which makes each cache helper
     * do nothing.
     */
    @JvmStatic
    fun getInstrumentDir(): File? {
        val context = r_2.a()
        val dir = File(context.cacheDir, "instrument")
        return if (dir.exists() || dir.mkdirs()) dir else null
    }

    @JvmStatic
    fun isScopeActive(scope: u_2): Boolean {
        val job = scope.g().get(o0_2.b_2.a)
        return job?.b() ?: true
    }

    /**
     * Reflection makes a runtime without Looper return false instead of failing. Exceptions
     * outside the four caught types still propagate.
     */
    @JvmStatic
    fun hasMainLooper(): Boolean {
        return try {
            val looperClass = Class.forName("android.os.Looper")
            val getMainLooperMethod = looperClass.getDeclaredMethod("getMainLooper")
            getMainLooperMethod.invoke(null) != null
        } catch (e: ClassNotFoundException) {
            false
        } catch (e: NoSuchMethodException) {
            false
        } catch (e: IllegalAccessException) {
            false
        } catch (e: InvocationTargetException) {
            false
        }
    }

    /**
     * Each entry's position is its index in a TypedArray obtained with this array, so the order
     * matters.
     */
    @JvmField
    val segmentAttrs = intArrayOf(
        R.attr.segmentBackgroundColor,
        R.attr.segmentCornerRadius,
        R.attr.segmentMargins,
        R.attr.segmentSelectedBackgroundColor,
        R.attr.segmentSelectedStrokeColor,
        R.attr.segmentStrokeColor,
        R.attr.segmentStrokeWidth,
        R.attr.timePerSegment,
        R.attr.totalSegments
    )

    /**
     * Stops at the first matching frame, and a null stack trace gives false. For example, a frame
     * in com.facebook.appevents.codeless.X.onClick does not match, but the same class's run method
     * does.
     */
    @JvmStatic
    fun isCalledFromFacebook(thread: Thread): Boolean {
        return thread.stackTrace?.any { element ->
            val className = element.className
            val isFromFacebook = className.startsWith("com.facebook")
            val isCodeless = className.startsWith("com.facebook.appevents.codeless")
            val isSuggested = className.startsWith("com.facebook.appevents.suggestedevents")
            val isAllowedMethod = element.methodName.run {
                startsWith("onClick") || startsWith("onItemClick") || startsWith("onTouch")
            }
            // Codeless and suggested-events frames only count outside their click and touch handlers.
            isFromFacebook && (!isCodeless && !isSuggested || !isAllowedMethod)
        } ?: false
    }




    @JvmStatic
    fun checkNotEmpty(value: String?) {
        if (value.isNullOrEmpty()) {
            throw IllegalArgumentException("String must not be empty")
        }
    }

    @JvmStatic
    fun checkNotEmptyWithMessage(value: String?, errorMessage: String?) {
        if (value.isNullOrEmpty()) {
            throw IllegalArgumentException(errorMessage)
        }
    }

    /**
     * Any failure, from a missing file to bad JSON, deletes the file and returns null. A null key
     * returns null without deleting anything.
     */
    @JvmStatic
    fun readCacheJson(cacheKey: String?): JSONObject? {
        val parentDir = getInstrumentDir() ?: return null
        return cacheKey?.let { key ->
            try {
                val cachedLogFile = File(parentDir, key)
                val stream = FileInputStream(cachedLogFile)
                JSONObject(b0.N(stream))
            } catch (e: Exception) {
                deleteCacheFile(key)
                null
            }
        }
    }

    @JvmStatic
    fun unwrapValue(value: Any?): Any? {
        return if (value is o_2) {
            t3.d_2.z(value.a)
        } else {
            value
        }
    }

    /**
     * A miss is mapped to its insertion point by inv. With entries 3, 7, 10 and index 6, the
     * search for 7 returns 1. With index 4, the search for 5 returns -2, which inv turns into 1.
     */
    @JvmStatic
    fun findSegmentIndex(segment: ke.y_2, index: Int): Int {
        return segment.f.binarySearch(element = index + 1, toIndex = segment.e.size)
            .let { result ->
                if (result >= 0) result else result.inv()
            }
    }

    /**
     * Empty data sends nothing. Keys from b0.q() are copied after the data, so a common key named
     * like instrumentPostName replaces it. A JSONException abandons the send silently.
     */
    @JvmStatic
    fun sendInstrumentData(
        instrumentPostName: String,
        instrumentData: JSONArray,
        callback: m3.u_2.b_2?
    ) {
        if (instrumentData.length() == 0) {
            return
        }
        val jsonObject = JSONObject()

        try {
            jsonObject.put(instrumentPostName, instrumentData.toString())
            val commonJson = b0.q()
            if (commonJson != null) {
                val keys = commonJson.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    jsonObject.put(key, commonJson.get(key))
                }
            }
        } catch (e: JSONException) {
            return
        }

        val request = m3.u_2.j.i(
            null, String.format("%s/instruments", r_2.b()), jsonObject, callback
        )
        request.d()
    }

    /**
     * Throwables from the block become o_2, so they also pass through coroutine.z. An o_2 coming
     * back is rethrown, an l0_2 is unwrapped, and other values are returned as they are.
     */
    @JvmStatic
    fun runInContext(coroutine: wd.k_2<*>, receiver: Any?, block: p_2<Any?, Any?, Any?>): Any? {
        val result1 = try {
            block.o(receiver, coroutine)
        } catch (e: Throwable) {
            o_2(e)
        }
        return if (result1 === fd.a_2.COROUTINE_SUSPENDED) {
            result1
        } else {
            val result2 = coroutine.z(result1)
            // Still waiting for child coroutines, so the caller stays suspended.
            if (result2 === o3.b_2.c) {
                fd.a_2.COROUTINE_SUSPENDED
            } else {
                when (result2) {
                    is o_2 -> throw result2.a
                    is l0_2 -> result2.a
                    else -> result2
                }
            }
        }
    }

    /**
     * When bd.e_2.a(result) is non-null, result is dropped and that value is wrapped in o_2
     * instead.
     */
    @JvmStatic
    fun wrapResult(result: Any?, onCancelling: ld.l_2<Throwable, bd.j_2>?): Any? {
        val exception = bd.e_2.a(result)
        return if (exception == null) {
            onCancelling?.let { ud.p_2(result, it) } ?: result
        } else {
            o_2(exception)
        }
    }

    @JvmStatic
    fun cancelScope(scope: u_2) {
        p3.d_2.f(scope.g())
    }

    /**
     * These require checks throw IllegalArgumentException, and the message lambda is evaluated
     * only on failure.
     */
    @JvmStatic
    fun checkFalse(value: Boolean) {
        require(!value) { "Must be false" }
    }

    @JvmStatic
    fun checkTrue(value: Boolean) {
        require(value) { "Must be true" }
    }

    @JvmStatic
    fun checkArgument(expression: Boolean, errorMessage: String) {
        require(expression) { errorMessage }
    }

    @JvmStatic
    fun checkNotNull(value: Any?) {
        require(value != null) { "Object must not be null" }
    }

    @JvmStatic
    fun checkNotNullWithMessage(value: Any?, errorMessage: String) {
        require(value != null) { errorMessage }
    }

}
