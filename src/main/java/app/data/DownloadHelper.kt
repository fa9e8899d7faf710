/*
 * Downloads one HTTP(S) resource into device storage, resuming from bytes already stored when
 * asked. From Android Q onward the target is a MediaStore entry, which is created and marked
 * pending if the entity has no media id yet; on older versions it is a file under saveDir. The
 * request is built on a copy of the shared OkHttp client forced to HTTP/1.1. It carries referer,
 * user agent, extra headers from JSON, WebView cookies and a Range header, and is tried up to
 * three times. The body is copied chunk by chunk while the shared cancel and pause id lists are
 * checked, and progress, sizes and the media id go to the DownloadListener2. The final status is
 * reported from the finally block and returned.
 */
package app.data

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.URLUtil
import app.config.AppConfig
import app.data.DownloadEntity
import app.download.DownloadStatus
import app.download.utils.MediaUtils
import app.download.utils.UserAgents
import app.logging.ErrorLogger
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLProtocolException
import org.json.JSONObject
import okhttp3.ConnectionSpec
import okhttp3.Protocol
import okhttp3.ResponseBody
import okhttp3.Response
import okhttp3.OkHttpClient
import okhttp3.Request

object DownloadHelper {

    /**
     * Other threads add entity ids here while the copy loop reads them, hence the synchronized
     * list. The loop removes an id when it acts on it, so one entry stops only one run.
     */
    val cancelledIds = Collections.synchronizedList(mutableListOf<String>())
    val pausedIds = Collections.synchronizedList(mutableListOf<String>())

    // Returns final status
    suspend fun download(
        context: Context?,
        entity: DownloadEntity,
        isResume: Boolean,
        downloadListener: DownloadListener2
    ): DownloadStatus {
        // Without a context nothing is fetched; FAILED is reported and returned at once.
        if (context == null) {
            downloadListener.onDownloadStatusChanged(entity, DownloadStatus.FAILED)
            return DownloadStatus.FAILED
        }

        // Stays FAILED unless the copy loop finishes or is cancelled or paused. A caught exception
        // leaves whatever value it already held.
        var finalStatus : DownloadStatus = DownloadStatus.FAILED
        var inputStream: BufferedInputStream? = null
        var fileStream: FileOutputStream? = null

        var downloadedBytes: Long = 0

        try {
            if (!(URLUtil.isHttpUrl(entity.url) || URLUtil.isHttpsUrl(entity.url)) ) {
                ErrorLogger.log("DownloadHelper unvalidurl = ${entity.url}")
            }
        }
        catch (e: Exception){
            ErrorLogger.log(e)
        }

        val contentResolver = context.contentResolver

        val isAboveP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        try {
            if (isAboveP) {
                // A positive mediaId means an entry from an earlier run exists, and its stored
                // size is the resume offset. With no entry the offset stays 0.
                if (entity.mediaId > 0) {
                    val uri = MediaUtils.getMediaUriWithId(
                        typeId = entity.fileTypeId,
                        id = entity.mediaId
                    )
                    val info = MediaUtils.queryMediaInfo(context = context, uri = uri)
                    // For example, a resume of an entry holding 5000 bytes gives 5000, while a
                    // fresh start gives 0 even if the entry holds data.
                    downloadedBytes = if (!isResume) 0 else info?.size ?: 0
                }
            } else {
                val file = File(entity.filePath)
                downloadedBytes = if (!isResume) 0 else if (file.exists()) file.length() else 0
            }

            // newBuilder shares the base client's pool and settings; the timeouts and protocol set
            // here apply only to this derived client.
            val clientBuilder = AppConfig.httpClient.newBuilder()
            clientBuilder.connectTimeout(10L, TimeUnit.SECONDS)
            clientBuilder.readTimeout(120L, TimeUnit.SECONDS)
            clientBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1))
            var client = clientBuilder.build()

            val requestBuilder = Request.Builder()
            requestBuilder.addHeader("Referer", entity.referer)
            requestBuilder.addHeader("User-Agent", UserAgents.userAgent())
            requestBuilder.addHeader("Connection", "keep-alive")
            requestBuilder.addHeader("cache-control", "no-cache")
            requestBuilder.url(entity.url)

            val headersString = entity.headers
            // header() replaces earlier values with the same name, so the JSON object can override
            // Referer, User-Agent and the others. Malformed JSON is logged and the default headers
            // remain.
            if (!headersString.isNullOrEmpty()) {
                try {
                    val headersJson = JSONObject(headersString)
                    val keys: Iterator<String> = headersJson.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value: String = headersJson.getString(key)
                        requestBuilder.header(key, value)
                        // Adding request header
                    }
                } catch (e: Exception) {
                    ErrorLogger.log(e)
                }
            }

            // Check if cookie exists in cookie manager for same url and add to request
            try {
                val cookie = CookieManager.getInstance()?.getCookie(entity.url)
                if (cookie?.isNotEmpty() == true) {
                    requestBuilder.header("Cookie", cookie)
                }
            } catch (ignored: Exception) {
            }

            // For example, 5000 stored bytes produce "bytes=5000-".
            if (isResume && downloadedBytes > 0) {
                requestBuilder.addHeader("Range", "bytes=${downloadedBytes}-")
            }

            // Try three times before failing
            var request = requestBuilder.build()
            // count runs from 0 to 2, giving three attempts. After failures the sleeps are 1500,
            // 2000 and 2500 ms, because count is raised before the delay is computed.
            var count = 0
            val retries = 2
            lateinit var response: Response
            var body: ResponseBody? = null
            var successful = false
            while(count <= retries) {
                try {
                    response = client.newCall(request).execute()
                } catch (e: Exception) {
                    // Only TLS errors get a second chance inside the same attempt. Other
                    // exceptions are rethrown to the outer catch, ending the download as FAILED
                    // with no further attempts.
                    if (e is SSLProtocolException || e is SSLHandshakeException) {
                        requestBuilder.removeHeader("Cookie")
                        requestBuilder.removeHeader("cache-control")
                        requestBuilder.removeHeader("Connection")

                        // The fallback specs allow cleartext plus a copy of MODERN_TLS with every
                        // TLS version and cipher suite enabled.
                        val baseSpec = ConnectionSpec.MODERN_TLS
                        val isTls = baseSpec.isTls
                        val supportsTlsExtensions = baseSpec.supportsTlsExtensions
                        // Copy of the base spec with all TLS versions and cipher suites enabled
                        require(isTls) { "no TLS versions for cleartext connections" }
                        require(isTls) { "no cipher suites for cleartext connections" }
                        val connectionSpecs = listOf(
                            ConnectionSpec.CLEARTEXT,
                            ConnectionSpec.Builder(baseSpec).allEnabledTlsVersions().allEnabledCipherSuites().supportsTlsExtensions(supportsTlsExtensions).build()
                        )

                        clientBuilder.connectionSpecs(connectionSpecs)
                        // The replaced client and request persist for later attempts. An exception
                        // from the call below is not caught here and ends the download.
                        client = clientBuilder.build()

                        request = requestBuilder.build()
                        response = client.newCall(request).execute()
                    } else {
                        throw e
                    }
                }
                body = response.body
                // A non-2xx code or missing body closes the response and counts as a failed
                // attempt.
                if (response.isSuccessful && body != null) {
                    successful = true
                    break
                }
                response.close()
                count++
                Thread.sleep(1000 + (count * 500).toLong())
            }

            // FAILED is reported by the finally block below.
            if (!successful) {
                return DownloadStatus.FAILED
            }

            // A server that ignores the range answers 200 with the whole file, which is then written
            // from the start.
            if (response.code != 206) downloadedBytes = 0

            // OkHttp gives -1 when the size is unknown, which marks the download as indeterminate.
            val contentLength = body?.contentLength() ?: 0L
            val indeterminate = contentLength < 0
            inputStream = BufferedInputStream(body?.byteStream())

            // length is the expected total size. For example, 5000 stored bytes plus a 206 body of
            // 3000 gives 8000; with an unknown size it starts at the stored count and grows with
            // it.
            var length = if (indeterminate) downloadedBytes else contentLength + downloadedBytes
            if (!indeterminate) {
                downloadListener.updateDownloadedBytes(entity, length)
            }

            var uri: Uri? = null

            // Before Q, the file is appended only when the body continues stored bytes. Otherwise
            // it is truncated.
            if (!isAboveP) {
                val dir = File(entity.saveDir)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                val targetFile = File(entity.saveDir, entity.fileName)

                // Open file and seek to the end of it
                fileStream = if (downloadedBytes > 0) {
                    FileOutputStream(targetFile, true)
                } else {
                    FileOutputStream(targetFile, false)
                }
            } else {
                // A new row gets IS_PENDING=1 so the partial file stays hidden from other apps.
                // RELATIVE_PATH comes from saveDir.
                if (entity.mediaId <= 0) {
                    val mediaStorageUri: Uri? =
                        MediaUtils.getExternalContentUri(entity.fileTypeId)

                    val contentValues = ContentValues()
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, entity.fileName)
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, entity.saveDir)
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, entity.mimeType)
                    contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
                    contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1)

                    uri =
                        if (mediaStorageUri == null) null else contentResolver.insert(
                            mediaStorageUri,
                            contentValues
                        )
                    if (uri == null) {
                        throw Exception(">api29 Uri Null Error")
                    }
                    val mediaStoreInfos = MediaUtils.queryMediaInfo(context, uri)
                    if (mediaStoreInfos != null) {
                        // Storing the id on the entity and passing it to the listener lets a later
                        // resume find this entry through the size query at the top.
                        entity.mediaId = mediaStoreInfos.id
                        downloadListener.updateMediaId(entity, mediaStoreInfos)
                    } else {
                        throw Exception(">api29 mediaStoreInfos Null Error")
                    }
                } else {
                    // For an existing entry the uri is rebuilt from the collection uri and the
                    // stored id.
                    val mediaStoreUri: Uri? = MediaUtils.getMediaStoreUri(entity.fileTypeId)
                    uri = if (mediaStoreUri == null) null else ContentUris.withAppendedId(
                        mediaStoreUri,
                        entity.mediaId
                    )
                }

                fileStream = if (uri == null) {
                    null
                } else {
                    // "wa" appends when the body continues stored bytes; "w" truncates the existing content.
                    contentResolver.openOutputStream(uri, if (downloadedBytes > 0) "wa" else "w") as FileOutputStream?
                }
            }

            // Determine buffer size
            var bufferSize = AppConfig.legacyBufferSize

            // Each read fills at most this buffer, so readCount counts chunks of up to bufferSize
            // bytes.
            val buffer = ByteArray(bufferSize)

            if (indeterminate && response.header("Accept-Ranges").isNullOrEmpty()) {
                // No Accept-Ranges header: skip the bytes already downloaded
                inputStream.skip(downloadedBytes)
            }

            var progress = 0
            var bytes = 0
            var readCount = 0
            // bytes keeps -1 only when the stream ends; a cancel or pause break leaves the last
            // positive count, which the completion check below relies on.
            while (inputStream.read(buffer).also { bytes = it } != -1) {
                readCount++

                if (cancelledIds.contains(entity.id)) {
                    finalStatus = DownloadStatus.CANCELLED
                    cancelledIds.remove(entity.id)
                    break
                }

                if (pausedIds.contains(entity.id)) {
                    finalStatus = DownloadStatus.PAUSED
                    pausedIds.remove(entity.id)
                    break
                }

                fileStream?.write(buffer, 0, bytes)
                downloadedBytes += bytes
                entity.downloadedBytes = downloadedBytes

                if (isAboveP) {
                    if (uri != null) {
                        val contentValues = ContentValues()
                        // Updating _size per chunk keeps the stored size current, which the resume
                        // query reads.
                        contentValues.put("_size", downloadedBytes)
                        contentResolver?.update(uri, contentValues, null, null)
                    }
                }

                if (!indeterminate) {
                    // For example, 4000 of 8000 bytes gives 50. Reports go out on every 16th read
                    // or at 100, capped at 100.
                    val p = ((downloadedBytes.toDouble() / length) * 100).toInt()
                    if (readCount % 16 == 0 || p == 100) { // Update less often - every 16 reads
                        ErrorLogger.log("Download Progress >> ${entity.title} >> $p")
                        downloadListener.updateProgress(entity = entity, progress = minOf(p, 100))
                        progress = p
                    }
                } else {
                    entity.downloadedBytes = downloadedBytes
                    // progress is never set on this path, so 0 is sent; the byte count travels on
                    // entity.downloadedBytes.
                    if (readCount % 16 == 0) { // Update less often - every 16 reads
                        downloadListener.updateProgress(
                            entity = entity,
                            progress = minOf(progress, 100)
                        )
                    }
                    // Keeping length equal to the running count makes the final size report the
                    // true total.
                    length = downloadedBytes
                }
            }

            body?.close()

            // With an unknown size, completion means the stream reached its end. With a known
            // size, the counts must match exactly, so a cancel or pause keeps its own status.
            if (indeterminate) {
                if (bytes == -1) {
                    finalStatus = DownloadStatus.DOWNLOADED
                }

                downloadListener.updateDownloadedBytes(entity, length)
            } else {
                if (length == downloadedBytes) {
                    finalStatus = DownloadStatus.DOWNLOADED
                }
            }

            if (isAboveP) {
                // IS_PENDING is cleared only on completion, which publishes the entry. Paused or
                // cancelled entries stay pending for a resume.
                if (finalStatus == DownloadStatus.DOWNLOADED) {
                    if (uri != null) {
                        val contentValues = ContentValues()
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                        contentResolver?.update(uri, contentValues, null, null)
                    }
                }
            }
        }
        catch (e: Exception) {
            // The exception is only logged; the status reported is whatever finalStatus held when
            // it was thrown.
            ErrorLogger.log("file >> ${entity.fileName} / ${entity.url}")
            ErrorLogger.log(e)
        }
        finally {
            // Close errors are swallowed so the listener is still notified below.
            try {
                fileStream?.flush()
                fileStream?.close()
                inputStream?.close()
            }
            catch (e: Exception){}
            // This runs for every outcome, including the early FAILED return after the retries.
            downloadListener.onDownloadStatusChanged(entity, finalStatus)
        }
        return finalStatus
    }
}
