package util

import android.content.Context
import app.config.AppConfig
import app.download.utils.UserAgents
import app.logging.ErrorLogger
import okhttp3.Request
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Keeps a copy of a remote file in the cache folder, named after the zero-padded MD5 of its URL and
 * the extension given, so each URL is fetched once. Blocking: callers run it off the main thread.
 */
object CacheFileHelper {

    /** onCached gets the path of the cached file; onFailed runs when the file could not be fetched. */
    fun pullToCachedFile(context: Context, url: String, extension: String, onCached: (String) -> Unit, onFailed: () -> Unit) {
        val md = MessageDigest.getInstance("MD5")
        val fileName = BigInteger(1, md.digest(url.toByteArray())).toString(16).padStart(32, '0') + "." + extension
        val cacheFile = File(context.cacheDir, fileName)
        if (cacheFile.exists()) {
            onCached(cacheFile.absolutePath)
            return
        }
        try {
            val client = AppConfig.httpClient.newBuilder()
                .connectTimeout(8L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .addHeader("User-Agent", UserAgents.userAgent())
                .addHeader("cache-control", "no-cache")
                .url(url)
                .build()
            client.newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    onFailed()
                    return
                }
                // Written to a part file first, so a broken transfer never leaves a cached file behind.
                val partFile = File(context.cacheDir, "$fileName.part")
                partFile.outputStream().use { output -> body.byteStream().copyTo(output, AppConfig.legacyBufferSize) }
                partFile.renameTo(cacheFile)
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
            onFailed()
            return
        }
        onCached(cacheFile.absolutePath)
    }
}
