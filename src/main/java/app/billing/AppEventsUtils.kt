/*
 * Collects unrelated static helpers in one object. It tracks and flushes purchases through
 * BillingClientWrapper and PurchaseCacheManager, builds hosts from FacebookSdk domains, and
 * provides small collection factories, byte-matrix scans, tagged logging and locked accessors over
 * JsonObjectWrapper. trackPurchases and flushPurchaseCache each return at once when CrashGuard
 * reports them disabled. They pass any Throwable to CrashGuard.handleThrowable instead of letting
 * it escape. The JSON helpers lock the wrapped JSONObject for each read or write. The put helpers
 * log a JSONException and return false instead of throwing.
 */
package app.billing

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import app.ads.JsonArrayWrapper
import app.ads.JsonObjectWrapper
import app.qr.ByteMatrix
import callbacks.PurchaseCallback
import collections.ArrayAsList
import collections.ArrayUtils
import collections.EmptyList
import collections.EmptySet
import controller.Ads
import crash.CrashGuard
import factory.BillingFactory
import factory.DefaultBillingFactory
import helpers.NoOpBillingHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import platform.ThrowableExtensions
import results.ResultBox.FailureHolder
import sdk.FacebookSdk
import text.StringBuilderUtils
import ui.ViewCallbacks
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.io.Reader
import java.io.StringWriter
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

object AppEventsUtils : ViewCallbacks {
    /**
     * Queries purchases only when three things hold: the Purchase class can be loaded by name, a
     * wrapper exists for the context, and the wrapper's initialized flag is set. With caching
     * enabled, the query result goes to a PurchaseCallback holding the client and the shared event
     * store. Otherwise the wrapper refreshes on its own. Any missing step returns silently.
     */
    @JvmStatic
    fun trackPurchases(context: Context?) {
        if (CrashGuard.isDisabled(AppEventsUtils::class.java)) {
            return
        }
        try {
            // Probing by class name means nothing below runs unless the billing library's Purchase
            // class is on the classpath.
            if (ClassLoaderUtils.loadClassOrNull(
                    "com.android.billingclient.api.Purchase"
                ) == null
            ) {
                return
            }
            val billingClient = BillingClientWrapper.getInstance(context) ?: return
            if (BillingClientWrapper.initializedFlag().get()) {
                if (PurchaseCacheManager.isCacheEnabled()) {
                    val eventStore = com.facebook.appevents.b_2.i
                    // The inner guard and its handler are keyed on the client instance, so a
                    // failing query is reported against that instance rather than against
                    // AppEventsUtils.
                    if (!CrashGuard.isDisabled(billingClient)) {
                        try {
                            billingClient.queryPurchases(PurchaseCallback(billingClient, eventStore, 13))
                        } catch (e1: Throwable) {
                            CrashGuard.handleThrowable(e1, billingClient)
                        }
                    }
                } else {
                    billingClient.refreshPurchases()
                }
            }
        } catch (e: Throwable) {
            CrashGuard.handleThrowable(e, AppEventsUtils::class.java)
        }
    }

    /**
     * Both m.* helpers substitute a domain from FacebookSdk into the pattern; for example, a
     * domain of example.com gives m.example.com.
     */
    @JvmStatic
    fun mobileWebHost(): String {
        return "m.%s".format(FacebookSdk.r)
    }

    @JvmStatic
    fun graphUrl(): String {
        return "https://graph.%s".format(FacebookSdk.getGraphDomain())
    }

    @JvmStatic
    fun mobileWebHostAlt(): String {
        return "m.%s".format(FacebookSdk.q)
    }

    /**
     * Copies in chunks of bufferSize until read returns a negative count and returns the total
     * written. For example, 10000 bytes with bufferSize 4096 are copied as 4096, 4096 and 1808.
     * Neither stream is closed or flushed here.
     */
    @JvmStatic
    fun copyStream(input: InputStream, output: OutputStream, bufferSize: Int): Long {
        val buffer = ByteArray(bufferSize)
        var bytesRead: Int
        var totalBytes: Long = 0
        while (input.read(buffer).also { bytesRead = it } >= 0) {
            output.write(buffer, 0, bytesRead)
            totalBytes += bytesRead.toLong()
        }
        return totalBytes
    }

    /**
     * Hands the live purchase cache to PurchaseCacheManager.flush together with cachedPurchases,
     * which is null if the wrapper is disabled or reading it throws. The live cache is cleared
     * only afterwards, so a throw from flush leaves it intact.
     */
    fun flushPurchaseCache() {
        if (CrashGuard.isDisabled(this)) {
            return
        }
        try {
            val purchaseCache: Map<String, JSONObject> = BillingClientWrapper.getPurchaseCache()
            var cachedPurchases: ConcurrentHashMap<String, JSONObject>? = null
            if (!CrashGuard.isDisabled(BillingClientWrapper::class.java)) {
                try {
                    cachedPurchases = BillingClientWrapper.cachedPurchases
                } catch (e: Throwable) {
                    CrashGuard.handleThrowable(e, BillingClientWrapper::class.java)
                }
            }
            PurchaseCacheManager.flush(purchaseCache, cachedPurchases)
            BillingClientWrapper.getPurchaseCache().clear()
        } catch (e: Throwable) {
            CrashGuard.handleThrowable(e, this@AppEventsUtils)
        }
    }

    /**
     * Uses the constructor, not valueOf, so every call yields a distinct Integer object, unequal
     * by identity even for equal values.
     */
    @JvmStatic
    fun boxInt(x: Int): java.lang.Integer = java.lang.Integer(x)

    // Sums the penalty for runs of five or more equal modules along each row or column.
    @JvmStatic
    fun countRuns(matrix: ByteMatrix, horizontal: Boolean): Int {
        // In horizontal mode each row is scanned across its width; otherwise each column is
        // scanned down its height.
        val outerLimit = if (horizontal) matrix.height else matrix.width
        val innerLimit = if (horizontal) matrix.width else matrix.height
        val data = matrix.array as Array<ByteArray>
        var sum = 0
        for (i in 0 until outerLimit) {
            // Starting at -1 makes the first cell open a new run unless its byte is itself -1.
            var value = -1
            var count = 0
            for (j in 0 until innerLimit) {
                val get = if (horizontal) data[i][j] else data[j][i]
                if (get == value.toByte()) {
                    ++count
                } else {
                    // A run is scored only when a different value ends it, and only if it reached
                    // five. For the row 0,0,0,0,0,0,1, the six zeros are scored when the 1
                    // arrives.
                    if (count >= 5) {
                        sum = android.support.v4.media.a_2.d(count, -5, 3, sum)
                    }
                    count = 1
                    value = get.toInt()
                }
            }
            // Scores a run still open at the end of the line, which the inner loop never closes.
            if (count >= 5) {
                sum = android.support.v4.media.a_2.d(count, -5, 3, sum)
            }
        }
        return sum
    }

    /**
     * Rethrows the exception stored by failure(); any other value, null included, passes through
     * without effect.
     */
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is FailureHolder) {
            throw result.exception
        }
    }

    /**
     * Lets VM errors, ThreadDeath and linkage errors propagate, so callers that catch Throwable
     * can still swallow everything else.
     */
    @JvmStatic
    fun rethrowIfFatal(th: Throwable) {
        if (th is VirtualMachineError || th is ThreadDeath || th is LinkageError) {
            throw th
        }
    }

    /**
     * Capacity is com.facebook.appevents.j_2.o of the element count; duplicates collapse, so
     * hashSetOf(1, 1, 2) holds two elements.
     */
    @JvmStatic
    fun <T> hashSetOf(vararg elements: T): HashSet<T> {
        val set = HashSet<T>(com.facebook.appevents.j_2.o(elements.size))
        ArrayUtils.toCollection(elements, set)
        return set
    }

    @JvmStatic
    fun addSuppressed(cause: Throwable, exception: Throwable) {
        // Throwable.addSuppressed rejects self-suppression, so the identical-object case is
        // skipped.
        if (cause !== exception) ThrowableExtensions.implementations.addSuppressed(cause, exception)
    }

    /**
     * Always returns a new mutable list; non-empty input is copied out of the ArrayAsList view, so
     * later writes to the vararg array do not reach it.
     */
    @JvmStatic
    fun <T> arrayListOf(vararg elements: T): ArrayList<T> =
        if (elements.isEmpty()) ArrayList()
        else ArrayList(ArrayAsList(elements, true))

    /**
     * Logs at display debug level in the form key: (a, b), for example scale: (1.0, 2.0).
     */
    @JvmStatic
    fun logFloatPair(key: String, value1: Float, value2: Float) {
        logDisplayDebug("$key: ($value1, $value2)")
    }

    /**
     * Built the same way as arrayListOf, typed as MutableList.
     */
    @JvmStatic
    fun <T> mutableListOf(vararg elements: T): MutableList<T> =
        if (elements.size == 0) ArrayList()
        else ArrayList(ArrayAsList(elements, true))

    @JvmStatic
    fun throwCountOverflow() {
        throw ArithmeticException("Count overflow has happened.")
    }

    /**
     * ViewCallbacks attach and detach are implemented as no-ops.
     */
    override fun onViewAttached(view: View) {}

    override fun onViewDetached() {}

    @JvmStatic
    fun <T> singletonList(element: T): List<T> = Collections.singletonList(element)

    @JvmStatic
    fun <T> setOfSingle(element: T): Set<T> = Collections.singleton(element)

    @JvmStatic
    fun logFloat(key: String, value: Float) {
        logDisplayDebug("$key: $value")
    }

    /**
     * Non-empty input is wrapped by ArrayUtils.asList; empty input returns the shared EmptyList.
     */
    @JvmStatic
    fun <T> listOf(vararg elements: T): List<T> =
        if (elements.size > 0) ArrayUtils.asList(elements) else EmptyList

    /**
     * Chooses by size: the shared EmptySet for zero elements, a singleton for one, and an
     * insertion-ordered LinkedHashSet otherwise. For example, setOf(3, 1, 3) iterates 3, then 1.
     */
    @JvmStatic
    fun <T> setOf(vararg elements: T): Set<T> =
        when (elements.size) {
            0 -> EmptySet
            1 -> setOfSingle(elements[0])
            else -> {
                val set = LinkedHashSet<T>(com.facebook.appevents.j_2.o(elements.size))
                ArrayUtils.toCollection(elements, set)
                set
            }
        }

    /**
     * Swaps empty and one-element lists for EmptyList and an immutable singleton; longer lists
     * come back as the same instance, not copied.
     */
    @JvmStatic
    fun <T> normalizeList(list: List<T>): List<T> =
        when (list.size) {
            0 -> EmptyList
            1 -> singletonList(list[0])
            else -> list
        }

    /**
     * The info and debug helpers first check Log.isLoggable for their tag, while the warning and
     * error helpers always log.
     */
    @JvmStatic
    fun logDisplayInfo(message: String) {
        if (Log.isLoggable(FIAM_DISPLAY, Log.INFO)) {
            Log.i(FIAM_DISPLAY, message)
        }
    }

    @JvmStatic
    fun logHeadlessDebug(message: String) {
        if (Log.isLoggable(FIAM_HEADLESS, Log.DEBUG)) {
            Log.d(FIAM_HEADLESS, message)
        }
    }

    /**
     * Throws an IllegalArgumentException without a message when value is false.
     */
    @JvmStatic
    fun checkArgument(value: Boolean) {
        if (!value) {
            throw IllegalArgumentException()
        }
    }

    @JvmStatic
    fun logDisplayError(message: String) {
        Log.e(FIAM_DISPLAY, message)
    }

    /**
     * Posts to the main looper with zero delay, so the runnable runs on a later loop turn even
     * when called from the main thread.
     */
    @JvmStatic
    fun postOnMainThread(fiamRunnable: Runnable) {
        Handler(Looper.getMainLooper()).postDelayed(fiamRunnable, 0)
    }

    @JvmStatic
    fun logDisplayDebug(message: String) {
        if (Log.isLoggable(FIAM_DISPLAY, Log.DEBUG)) {
            Log.d(FIAM_DISPLAY, message)
        }
    }

    @JvmStatic
    fun logHeadlessWarning(message: String) {
        Log.w(FIAM_HEADLESS, message)
    }

    @JvmStatic
    fun logHeadlessError(message: String) {
        Log.e(FIAM_HEADLESS, message)
    }

    @JvmStatic
    fun logHeadlessInfo(message: String) {
        if (Log.isLoggable(FIAM_HEADLESS, Log.INFO)) {
            Log.i(FIAM_HEADLESS, message)
        }
    }

    /**
     * Wraps the throwable as a result value that throwOnFailure later rethrows.
     */
    @JvmStatic
    fun failure(exception: Throwable): Any {
        return FailureHolder(exception)
    }

    /**
     * Locking the JSONObject keeps reads from interleaving with puts made through the locked
     * helpers here. A missing or non-numeric key gives 0.
     */
    @JvmStatic
    fun optInt(wrapper: JsonObjectWrapper, key: String?): Int {
        synchronized(wrapper.jsonObject) {
            return wrapper.jsonObject.optInt(key)
        }
    }

    /**
     * Returns null for a missing key or a JSON null; a non-string value comes back through
     * toString, so 5 gives "5".
     */
    @JvmStatic
    fun optString(wrapper: JsonObjectWrapper, key: String?): String? {
        synchronized(wrapper.jsonObject) {
            if (!wrapper.jsonObject.isNull(key)) {
                val value = wrapper.jsonObject.opt(key)
                if (value is String) {
                    return value
                }
                if (value != null) {
                    return value.toString()
                }
            }
            return null
        }
    }

    /**
     * Tests the half-open range from to to, clamped to the row, and is true when no byte equals 1.
     * For example, from -2 and to 3 checks indexes 0 to 2. An empty or inverted range returns
     * true.
     */
    @JvmStatic
    fun isWhiteHorizontal(rowArray: ByteArray, from: Int, to: Int): Boolean {
        var index = Math.max(from, 0)
        val end = Math.min(to, rowArray.size)
        while (index < end) {
            if (rowArray[index].toInt() == 1) {
                return false
            }
            index++
        }
        return true
    }

    /**
     * Applies the same test down column col over rows from to to, clamped to the row count; col
     * itself is not clamped.
     */
    @JvmStatic
    fun isWhiteVertical(array: Array<ByteArray>, col: Int, from: Int, to: Int): Boolean {
        var index = Math.max(from, 0)
        val end = Math.min(to, array.size)
        while (index < end) {
            if (array[index][col].toInt() == 1) {
                return false
            }
            index++
        }
        return true
    }

    /**
     * Writes the wrapper's string form through the controller's file system. An IOException is
     * logged and gives false; other exceptions propagate.
     */
    @JvmStatic
    fun saveObject(wrapper: JsonObjectWrapper, filePath: String?): Boolean {
        return try {
            Ads.getController().getFileSystem().writeFile(filePath, wrapper.toString(), false)
            true
        } catch (e: IOException) {
            com.ironsource.adapters.ironsource.a_2.o(
                0, 0,
                android.support.v4.media.a_2.s("IOException in ADCJSON's saveObject: ").append(e.toString())
                    .toString(), true
            )
            false
        }
    }

    /**
     * Drops nulls while keeping order and always returns a new list.
     */
    @JvmStatic
    fun listOfNotNull(vararg elements: Any?): List<Any> {
        val list = ArrayList<Any>()
        for (element in elements) {
            if (element != null) {
                list.add(element)
            }
        }
        return list
    }

    @JvmStatic
    fun logSeparator(title: String) {
        logDisplayDebug("============ $title ============")
    }

    /**
     * Reads 8192 chars at a time until end of stream; the reader is left open.
     */
    @JvmStatic
    fun readText(reader: Reader): String {
        val buffer = StringWriter()
        val chars = CharArray(8192)
        var read = reader.read(chars)
        while (read >= 0) {
            buffer.write(chars, 0, read)
            read = reader.read(chars)
        }
        return buffer.toString()
    }

    /**
     * defaultValue is returned when the key is missing or not numeric.
     */
    @JvmStatic
    fun optIntWithDefault(wrapper: JsonObjectWrapper, key: String?, defaultValue: Int): Int {
        synchronized(wrapper.jsonObject) {
            return wrapper.jsonObject.optInt(key, defaultValue)
        }
    }

    @JvmStatic
    fun optLong(wrapper: JsonObjectWrapper, key: String?, defaultValue: Long): Long {
        synchronized(wrapper.jsonObject) {
            return wrapper.jsonObject.optLong(key, defaultValue)
        }
    }

    /**
     * The flush pushes the PrintWriter's output into the StringWriter before it is read.
     */
    @JvmStatic
    fun stackTraceToString(throwable: Throwable): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        throwable.printStackTrace(pw)
        pw.flush()
        return sw.toString()
    }

    /**
     * Never returns null: a missing or non-array key yields an empty JsonArrayWrapper.
     */
    @JvmStatic
    fun optArray(wrapper: JsonObjectWrapper, key: String?): JsonArrayWrapper {
        synchronized(wrapper.jsonObject) {
            val array = wrapper.jsonObject.optJSONArray(key)
            return if (array != null) JsonArrayWrapper(array) else JsonArrayWrapper()
        }
    }

    /**
     * Malformed JSON yields an empty wrapper after logging through the controller logger. With a
     * null description, the logged text is a_2.e of an empty string.
     */
    @JvmStatic
    fun parseObject(json: String?, description: String?): JsonObjectWrapper {
        return try {
            JsonObjectWrapper(json)
        } catch (e: JSONException) {
            val message = com.ironsource.adapters.ironsource.a_2.e(
                if (description == null) ""
                else StringBuilderUtils.newBuilder(description, ": ").append(e.toString()).toString()
            )
            Ads.getController().getLogger().log(0, 0, message, true)
            JsonObjectWrapper()
        }
    }

    /**
     * Copies keys in argument order, so later objects win: merge({a:1}, {a:2}) yields {a:2}. Null
     * arguments are skipped, and the result and each source are locked together while copying.
     */
    @JvmStatic
    fun merge(vararg objects: JsonObjectWrapper?): JsonObjectWrapper {
        val result = JsonObjectWrapper()
        for (source in objects) {
            if (source != null) {
                synchronized(result.jsonObject) {
                    synchronized(source.jsonObject) {
                        val keys = source.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            try {
                                result.jsonObject.put(key, source.jsonObject.get(key))
                            } catch (e: JSONException) {
                            }
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * Every put helper returns true on success and, on a JSONException, logs the key and value and
     * returns false.
     */
    @JvmStatic
    fun putDouble(wrapper: JsonObjectWrapper, key: String?, value: Double): Boolean {
        return try {
            synchronized(wrapper.jsonObject) {
                wrapper.jsonObject.put(key, value)
                true
            }
        } catch (e: JSONException) {
            com.ironsource.adapters.ironsource.a_2.o(
                0, 0,
                android.support.v4.media.a_2.s("JSON error in ADCJSON putDouble(): ").append(" with key: $key")
                    .append(" and value: $value").toString(), true
            )
            false
        }
    }

    @JvmStatic
    fun putArray(wrapper: JsonObjectWrapper, key: String?, array: JsonArrayWrapper): Boolean {
        return try {
            synchronized(wrapper.jsonObject) {
                wrapper.jsonObject.put(key, array.array as JSONArray)
                true
            }
        } catch (e: JSONException) {
            com.ironsource.adapters.ironsource.a_2.o(
                0, 0,
                android.support.v4.media.a_2.s("JSON error in ADCJSON putArray(): ").append(e.toString())
                    .append(" with key: $key").append(" and value: $array").toString(), true
            )
            false
        }
    }

    @JvmStatic
    fun putObject(wrapper: JsonObjectWrapper, key: String?, value: JsonObjectWrapper): Boolean {
        return try {
            synchronized(wrapper.jsonObject) {
                wrapper.jsonObject.put(key, value.jsonObject)
                true
            }
        } catch (e: JSONException) {
            com.ironsource.adapters.ironsource.a_2.o(
                0, 0,
                android.support.v4.media.a_2.s("JSON error in ADCJSON putObject(): ").append(e.toString())
                    .append(" with key: $key").append(" and value: $value").toString(), true
            )
            false
        }
    }

    /**
     * Maps each of the eight primitive classes and void to its wrapper class. Any other class,
     * boxed ones included, is returned unchanged, so int gives Integer and String stays String.
     */
    @JvmStatic
    fun boxedType(type: Class<*>): Class<*> {
        if (type == Int::class.javaPrimitiveType) {
            return Int::class.javaObjectType
        }
        if (type == Float::class.javaPrimitiveType) {
            return Float::class.javaObjectType
        }
        if (type == Byte::class.javaPrimitiveType) {
            return Byte::class.javaObjectType
        }
        if (type == Double::class.javaPrimitiveType) {
            return Double::class.javaObjectType
        }
        if (type == Long::class.javaPrimitiveType) {
            return Long::class.javaObjectType
        }
        if (type == Char::class.javaPrimitiveType) {
            return Char::class.javaObjectType
        }
        if (type == Boolean::class.javaPrimitiveType) {
            return Boolean::class.javaObjectType
        }
        if (type == Short::class.javaPrimitiveType) {
            return Short::class.javaObjectType
        }
        return if (type == Void.TYPE) Void::class.java else type
    }

    /**
     * putString and putInteger lock nothing here and delegate to the wrapper's own put methods.
     */
    @JvmStatic
    fun putString(wrapper: JsonObjectWrapper, key: String?, value: String?): Boolean {
        return try {
            wrapper.putString(key, value)
            true
        } catch (e: JSONException) {
            com.ironsource.adapters.ironsource.a_2.o(
                0, 0,
                android.support.v4.media.a_2.s("JSON error in ADCJSON putString(): ").append(e.toString())
                    .append(" with key: $key").append(" and value: $value").toString(), true
            )
            false
        }
    }

    /**
     * Holding the array lock for the whole copy keeps the length stable across the loop; each slot
     * is filled by wrapper.getString.
     */
    @JvmStatic
    fun toStringArray(wrapper: JsonArrayWrapper): Array<String?> {
        synchronized(wrapper.array as JSONArray) {
            val strings = arrayOfNulls<String>((wrapper.array as JSONArray).length())
            var i = 0
            while (i < (wrapper.array as JSONArray).length()) {
                strings[i] = wrapper.getString(i)
                i++
            }
            return strings
        }
    }

    @JvmStatic
    fun optBoolean(wrapper: JsonObjectWrapper, key: String?): Boolean {
        synchronized(wrapper.jsonObject) {
            return wrapper.jsonObject.optBoolean(key)
        }
    }

    @JvmStatic
    fun putInteger(wrapper: JsonObjectWrapper, key: String?, value: Int): Boolean {
        return try {
            wrapper.putInt(key, value)
            true
        } catch (e: JSONException) {
            com.ironsource.adapters.ironsource.a_2.o(
                0, 0,
                android.support.v4.media.a_2.s("JSON error in ADCJSON putInteger(): ").append(e.toString())
                    .append(" with key: $key").append(" and value: $value").toString(), true
            )
            false
        }
    }

    @JvmStatic
    fun putBoolean(wrapper: JsonObjectWrapper, key: String?, value: Boolean): Boolean {
        return try {
            synchronized(wrapper.jsonObject) {
                wrapper.jsonObject.put(key, value)
                true
            }
        } catch (e: JSONException) {
            com.ironsource.adapters.ironsource.a_2.o(
                0, 0,
                android.support.v4.media.a_2.s("JSON error in ADCJSON putBoolean(): ").append(e.toString())
                    .append(" with key: $key").append(" and value: $value").toString(), true
            )
            false
        }
    }

    /**
     * A read failure is logged and yields an empty wrapper; parse failures are handled the same
     * way inside parseObject.
     */
    @JvmStatic
    fun loadObject(filePath: String?): JsonObjectWrapper {
        return try {
            parseObject(
                Ads.getController().getFileSystem().readFile(filePath, false).toString(),
                "loadObject from filepath $filePath"
            )
        } catch (e: IOException) {
            val message = android.support.v4.media.a_2.s("IOException in ADCJSON's loadObject: ").append(e.toString())
                .toString()
            Ads.getController().getLogger().log(0, 0, message, true)
            JsonObjectWrapper()
        }
    }

    /**
     * Returns a new DefaultBillingFactory only while DefaultBillingFactory.instance is null;
     * otherwise it returns a NoOpBillingHelper.
     */
    @JvmStatic
    fun createBillingFactory(): BillingFactory {
        if (DefaultBillingFactory.instance == null) {
            return DefaultBillingFactory()
        }
        return NoOpBillingHelper(18)
    }

    /**
     * Gives -1 for an empty list.
     */
    @JvmStatic
    fun lastIndex(list: List<*>): Int {
        return list.size - 1
    }

    @JvmStatic
    fun throwIndexOverflow() {
        throw ArithmeticException("Index overflow has happened.")
    }

    /**
     * Like boxInt, creates a distinct Long object on every call.
     */
    @JvmStatic
    fun boxLong(value: Long): java.lang.Long = java.lang.Long(value)

    /**
     * These tags are used both for Log.isLoggable checks and for the log calls themselves.
     */
    private const val FIAM_HEADLESS = "FIAM.Headless"
    private const val FIAM_DISPLAY = "FIAM.Display"
}
