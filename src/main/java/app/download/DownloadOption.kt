/*
 * Describes one downloadable variant of a page: its URL, label, FileType, extension, size as text
 * and in bytes, resolution, request headers and an image URL. DownloadDatas matches options by
 * downloadUrl only, but equals here compares all nine fields, so two options with the same URL can
 * still be unequal.
 */
package app.download

import org.json.JSONObject

/**
 * fileSizeStr and fileSize are set independently, so nothing keeps the text size in step with the
 * byte count.
 */
class DownloadOption(
    val downloadUrl: String,
    val label: String,
    val fileType: FileType,
    val fileExt: String?,
    var fileSizeStr: String?,
    var fileSize: Long = 0,
    val resolution: String = "",
    val requestHeaders: JSONObject = JSONObject(),
    var imageUrl: String = ""
) {
    override fun toString(): String {
        return "DownloadOption(downloadUrl=$downloadUrl, label=$label, fileType=$fileType, fileExt=$fileExt, fileSizeStr=$fileSizeStr, fileSize=$fileSize, resolution=$resolution, requestHeaders=$requestHeaders, imageUrl=$imageUrl)"
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true

        if (o !is DownloadOption) return false

        if (downloadUrl != o.downloadUrl) return false
        if (label != o.label) return false
        if (fileType != o.fileType) return false
        if (fileExt != o.fileExt) return false
        if (fileSizeStr != o.fileSizeStr) return false
        if (fileSize != o.fileSize) return false
        if (resolution != o.resolution) return false
        if (requestHeaders != o.requestHeaders) return false
        if (imageUrl != o.imageUrl) return false

        return true
    }


    /**
     * Uses the same nine fields as equals, so equal options hash alike. Editing a var field
     * changes the hash.
     */
    override fun hashCode(): Int {
        var result = downloadUrl.hashCode()
        result = 31 * result + label.hashCode()
        result = 31 * result + fileType.hashCode()
        result = 31 * result + (fileExt?.hashCode() ?: 0)
        result = 31 * result + (fileSizeStr?.hashCode() ?: 0)
        result = 31 * result + fileSize.hashCode()
        result = 31 * result + resolution.hashCode()
        result = 31 * result + requestHeaders.hashCode()
        result = 31 * result + imageUrl.hashCode()
        return result
    }
}
