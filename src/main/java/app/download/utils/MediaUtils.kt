/*
 * Stateless helpers for downloaded media. They map a file type id to a MediaStore collection,
 * classify extensions, read id, size, name, resolution and duration for a file from MediaStore,
 * ask the media scanner to index a file, format sizes, and read a remote size.
 * queryMediaFileInfoByPath depends on getMediaStoreUri, and getMediaUriWithId builds on it as
 * well. A null return means the type has no collection or no row was found.
 */
package app.download.utils

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import app.download.FileType
import app.download.MediaCategory
import app.download.MediaStoreInfo
import android.text.format.DateUtils
import app.config.AppConfig
import okhttp3.Request
import java.util.Locale

object MediaUtils {
    fun getFileExtension(url: String?): String {
        return try {
            if (null == url) {
                ""
            } else {
                // Returns an empty string when the URL has no recognizable extension; an exception
                // also gives "".
                MimeTypeMap.getFileExtensionFromUrl(url)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    @JvmStatic
    fun truncateString(str: String, maxLength: Int): String {
        return if (str.length > maxLength) {
            // Trimming happens after cutting, so the result can be shorter than maxLength. For
            // example, "  abc" with maxLength 4 becomes "  ab" and then "ab".
            str.substring(0, maxLength).trim()
        } else {
            str.trim()
        }
    }

    /**
     * From Android Q the primary external volume is named explicitly and unknown types fall back
     * to Downloads. Before Q, unknown types give null. GIFs share the images collection.
     */
    fun getExternalContentUri(typeId: Int): Uri? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            when (typeId) {
                MediaCategory.VIDEO.fileType.typeId -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                MediaCategory.IMAGE.fileType.typeId -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                MediaCategory.GIF.fileType.typeId -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                MediaCategory.AUDIO.fileType.typeId -> MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                else -> MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }
        } else {
            when (typeId) {
                MediaCategory.VIDEO.fileType.typeId -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                MediaCategory.IMAGE.fileType.typeId -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                MediaCategory.GIF.fileType.typeId -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                MediaCategory.AUDIO.fileType.typeId -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                else -> null
            }
        }
    }

    /**
     * Known types always use the fixed external collections. Only the fallback to Downloads needs
     * Android Q; below that, unknown types give null.
     */
    fun getMediaStoreUri(typeId: Int): Uri? {
        return when (typeId) {
            MediaCategory.IMAGE.fileType.typeId -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            MediaCategory.GIF.fileType.typeId -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            MediaCategory.VIDEO.fileType.typeId -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            MediaCategory.AUDIO.fileType.typeId -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStore.Downloads.EXTERNAL_CONTENT_URI
            } else {
                null
            }
        }
    }

    fun getMediaUriWithId(typeId: Int, id: Long): Uri? {
        // For example, a video type with id 42 gives the video collection URI ending in /42. A
        // type with no collection gives null.
        return getMediaStoreUri(typeId)?.let { ContentUris.withAppendedId(it, id) }
    }

    /**
     * Each extension group is checked case-insensitively in the order below, and the first match
     * decides the type.
     */
    fun getMediaTypeForExtension(fileExt: String): FileType {
        if (fileExt.isEmpty()) {
            return MediaCategory.OTHER.fileType
        }

        val info = FileType
        return when {
            info.videoExtensions.contains(fileExt, true) -> {
                MediaCategory.VIDEO.fileType
            }

            info.imageExtensions.contains(fileExt, true) -> {
                MediaCategory.IMAGE.fileType
            }

            info.audioExtensions.contains(fileExt, true) -> {
                MediaCategory.AUDIO.fileType
            }

            info.documentExtensions.contains(fileExt, true) -> {
                MediaCategory.DOCUMENT.fileType
            }

            info.archiveExtensions.contains(fileExt, true) -> {
                MediaCategory.ARCHIVE.fileType
            }

            info.applicationExtensions.contains(fileExt, true) -> {
                MediaCategory.APPLICATION.fileType
            }

            else -> {
                MediaCategory.OTHER.fileType
            }
        }
    }

    fun queryMediaFileInfoByPath(
        context: Context,
        filePath: String,
        typeId: Int
    ): MediaStoreInfo? {
        // This matches the stored file path exactly; the path is bound as an argument rather than
        // written into the query.
        val selection = "${MediaStore.MediaColumns.DATA}=?"
        var cursor: Cursor? = null
        // Types without a collection return before any query is made.
        val mediaStoreUri = getMediaStoreUri(typeId) ?: return null

        var resolution = ""
        var duration = 0
        cursor = context.contentResolver.query(
            mediaStoreUri,
            null,
            selection,
            arrayOf(filePath),
            null
        )
        // A null cursor or one with no rows gives null, and the cursor is closed first.
        if ((cursor?.count ?: 0) < 1) {
            cursor?.close()

            return null
        }
        cursor?.moveToFirst()

        // Resolution is read only for video, image and GIF rows.
        if (arrayOf(
                MediaCategory.VIDEO.fileType.typeId,
                MediaCategory.IMAGE.fileType.typeId,
                MediaCategory.GIF.fileType.typeId
            ).contains(typeId)
        ) {
            try {
                // If reading RESOLUTION throws, the fallback builds WIDTHxHEIGHT, for example
                // "1080x1920". If that also throws, resolution is "".
                resolution =
                    cursor?.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RESOLUTION))
                        ?: ""

            } catch (e: Exception) {
                try {
                    resolution =
                        "${cursor?.getString(cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH))}x${
                            cursor?.getString(
                                cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT)
                            )
                        }"
                } catch (e: Exception) {
                    resolution = ""
                }
            }

        }
        try {
            if (arrayOf(
                    MediaCategory.VIDEO.fileType.typeId,
                    MediaCategory.AUDIO.fileType.typeId
                ).contains(typeId)
            ) {
                // Duration is read only for video and audio. Failure leaves it at 0.
                duration = cursor?.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.DURATION))
                    ?: 0
            }
        } catch (e: Exception) {
        }


        // The result comes from the first row, and the cursor is closed after it is built.
        return cursor?.let { cu ->
            MediaStoreInfo(
                id = cu.getLong(cu.getColumnIndex(MediaStore.MediaColumns._ID)),
                size = cu.getLong(cu.getColumnIndex(MediaStore.MediaColumns.SIZE)),
                displayName = cu.getString(cu.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
                    ?: "",
                duration = duration,
                resolution = resolution
            ).also {
                cu.close()
            }
        }
    }

    fun queryMediaInfo(
        context: Context,
        uri: Uri?
    ): MediaStoreInfo? {
        if (uri == null) {
            return null
        }

        var resolution = ""
        var duration = 0
        // The URI itself picks the row, so there is no selection. Unlike the path query,
        // resolution and duration are attempted for every type.
        val cursor = context.contentResolver.query(
            uri,
            null,
            null,
            null,
            null
        )
        if ((cursor?.count ?: 0) < 1) {
            cursor?.close()
            return null
        }

        cursor?.moveToFirst()
        try {
            resolution =
                cursor?.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RESOLUTION))
                    ?: ""
        } catch (e: Exception) {
            try {
                resolution =
                    "${cursor?.getString(cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH))}x${
                        cursor?.getString(
                            cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT)
                        )
                    }"
            } catch (e: Exception) {
                resolution = ""
            }
        }
        try {
            duration = cursor?.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.DURATION))
                ?: 0

        } catch (e: Exception) {
        }
        return cursor?.let { cu ->
            MediaStoreInfo(
                id = cu.getLong(cu.getColumnIndex(MediaStore.MediaColumns._ID)),
                size = cu.getLong(cu.getColumnIndex(MediaStore.MediaColumns.SIZE)),
                displayName = cu.getString(cu.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
                    ?: "",
                duration = duration,
                resolution = resolution
            ).also {
                cu.close()
            }
        }
    }


    @JvmStatic
    fun scanMediaFile(
        context: Context?,
        filePath: String,
        callback: ((uri: Uri?) -> Unit)?
    ) {
        // With no MIME type given, the scanner works the type out from the file. The callback gets
        // the scanned file's content URI, which can be null when the scan fails.
        MediaScannerConnection.scanFile(
            context,
            arrayOf(filePath),
            null, ScanCompletedListener(callback)
        )
    }

    class ScanCompletedListener(private val callback: ((uri: Uri?) -> Unit)?) :
        MediaScannerConnection.OnScanCompletedListener {

        override fun onScanCompleted(path: String?, uri: Uri?) {
            callback?.invoke(uri)
        }
    }



    /** Seconds as "m:ss" or "h:mm:ss". */
    fun formatDuration(seconds: Int): String = DateUtils.formatElapsedTime(seconds.toLong())

    /** A byte count as "1.5 MB"; an unknown (zero or negative) size gives "". */
    fun formatFileSize(bytes: Long): String {
        // Units step by 1024 and stop at TB. For example, 1536 gives "1.5 KB", while 1000 stays
        // "1000 B" because it is below 1024.
        if (bytes <= 0) {
            return ""
        }
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "$bytes B" else String.format(Locale.ENGLISH, "%.1f %s", value, units[unit])
    }

    /** The size that the server announces for a media URL (a HEAD request), or 0. Blocking. */
    fun getContentLength(url: String, referer: String, cookie: String): Long {
        return try {
            // Only headers are fetched, not the body. The Cookie header is added only when a
            // cookie is given.
            val request = Request.Builder().url(url).head()
                .header("Referer", referer)
                .apply { if (cookie.isNotEmpty()) header("Cookie", cookie) }
                .build()
            // execute blocks the calling thread, and use closes the response. A missing or
            // non-numeric Content-Length gives 0, and so does any network error.
            AppConfig.httpClient.newCall(request).execute().use { response ->
                response.header("Content-Length")?.toLongOrNull() ?: 0L
            }
        } catch (e: Exception) {
            0L
        }
    }
}
