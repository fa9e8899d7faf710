package app.adapter

import android.app.Activity
import app.config.AppConfig
import app.data.DownloadEntity
import app.download.FileType
import app.download.MediaCategory

/*
 * The names DownloadListAdapter (the downloaded-files list of the other generation) uses for the
 * app's helpers and the download entity's columns, kept here so that its lines stay as written.
 */
internal fun MediaCategory.getFileType(): FileType = fileType

internal fun ViewType.getValue(): Int = value

internal fun FileType.Companion.findByTypeId(typeId: Int): FileType = finder.findByTypeId(typeId)

internal fun AppConfig.isNativeAdAllowed(activity: Activity): Boolean = canShowNativeAd(activity)

// The download entity's columns under the adapter's names.
internal val DownloadEntity.fileSize: Long
    get() = totalBytes

internal val DownloadEntity.mediaType: Int
    get() = fileTypeId

/** 0: a public file with a MediaStore row; 1: a file in the private folder. */
internal val DownloadEntity.sourceType: Int
    get() = privateFlag

internal var DownloadEntity.thumbnailUrl: String?
    get() = imageUrl
    set(value) {
        imageUrl = value ?: ""
    }

/** Videos get a thumbnail of their own frames. */
internal fun DownloadEntity.needsThumbnail(): Boolean = isVideo

/** Images are shown from the file itself. */
internal fun DownloadEntity.isLocalFile(): Boolean = isImage
