/*
 * Collects what extraction produced for one page: its URL, title, id, cover image, duration, a
 * list of DownloadOption entries, success and login flags, and free-form extra data. Options are
 * keyed by downloadUrl alone, which is the field both containsDownloadUrl and mergeDownloadOptions
 * match on. mergeFrom folds a second result into this one field by field and finishes through
 * mergeDownloadOptions, while reset blanks every field so the instance can be reused. equals and
 * hashCode cover all ten fields, including the mutable list, so an instance held in a hash set or
 * used as a map key must not be edited while stored there.
 */
package app.download

import app.logging.ErrorLogger
import org.json.JSONObject

class DownloadDatas(pageUrl: String, downloadOptions: ArrayList<DownloadOption>) {
    var pageUrl: String
    var title: String = ""
    var webId: String? = ""
    var imageUrl: String = ""
    var duration: Int = 0
    /**
     * Starts null, but reset sets it to an empty string, so readers must treat both as unset.
     */
    var durationStr: String? = null
    var downloadOptions: ArrayList<DownloadOption>
    var isSuccess: Boolean = false
    var needLogin: Boolean = false
    var extraDataJsonObj: JSONObject = JSONObject()

    init {
        this.pageUrl = pageUrl
        // Keeps the caller's list object itself, so later merges and reset change that same list.
        this.downloadOptions = downloadOptions
    }

    fun markSuccess() {
        isSuccess = true
    }

    /**
     * 判断是否包含某个下载链接
     *
     * @return true:有 false:没有
     */
    fun containsDownloadUrl(optionDownloadUrl: String): Boolean {
        // indexOfFirst gives -1 when no option has this URL, so any index from 0 up means found.
        val index = downloadOptions.indexOfFirst { it.downloadUrl == optionDownloadUrl }
        return index > -1
    }

    /**
     * A null list does nothing. Existing order is kept: an option with a matching URL is replaced
     * at its index, and new URLs go to the end. Example: current [a, b] and input [b2, c], where
     * b2 has b's URL, gives [a, b2, c].
     */
    fun mergeDownloadOptions(list: ArrayList<DownloadOption>?) {
        if (list == null) {
            return
        }
        for (option in list) {
            val index = downloadOptions.indexOfFirst { it.downloadUrl == option.downloadUrl }
            if (index < 0) {
                downloadOptions.add(option)
            } else {
                downloadOptions[index] = option
            }
        }
    }

    /**
     * title, webId and imageUrl keep the current value when the incoming one is empty, but
     * duration and durationStr are always overwritten, even with 0 or null.
     */
    fun mergeFrom(downloadDatas: DownloadDatas, isReset: Boolean) {
        this.title = if (downloadDatas.title.isEmpty()) this.title else downloadDatas.title
        this.webId = if (downloadDatas.webId.isNullOrEmpty()) this.webId else downloadDatas.webId
        this.imageUrl = if (downloadDatas.imageUrl.isEmpty()) this.imageUrl else downloadDatas.imageUrl
        this.duration = downloadDatas.duration
        this.durationStr = downloadDatas.durationStr
        // Both flags act as a logical OR: once true they stay true.
        this.isSuccess = if (this.isSuccess) this.isSuccess else downloadDatas.isSuccess
        this.needLogin = if (this.needLogin) this.needLogin else downloadDatas.needLogin
        // Incoming keys overwrite same-named keys here. If a get or put throws, the remaining keys
        // are skipped, but the merge still goes on.
        try {
            val keys = downloadDatas.extraDataJsonObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                this.extraDataJsonObj.put(key, downloadDatas.extraDataJsonObj.get(key))
            }
        } catch (ex: Exception) {
            ErrorLogger.logger.d(ex)
        }
        // Example: current [a, b], incoming [c]. With isReset false the list is cleared first and
        // ends as [c]; with isReset true it ends as [a, b, c]. An empty incoming list never
        // clears.
        if (downloadDatas.downloadOptions.size > 0 && !isReset) {
            this.downloadOptions.clear()
        }
        mergeDownloadOptions(downloadDatas.downloadOptions)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is DownloadDatas) return false

        if (pageUrl != other.pageUrl) return false
        if (title != other.title) return false
        if (webId != other.webId) return false
        if (imageUrl != other.imageUrl) return false
        if (duration != other.duration) return false
        if (durationStr != other.durationStr) return false
        if (downloadOptions != other.downloadOptions) return false
        if (isSuccess != other.isSuccess) return false
        if (needLogin != other.needLogin) return false
        if (extraDataJsonObj != other.extraDataJsonObj) return false

        return true
    }

    override fun hashCode(): Int {
        var result = pageUrl.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + (webId?.hashCode() ?: 0)
        result = 31 * result + imageUrl.hashCode()
        result = 31 * result + duration
        result = 31 * result + (durationStr?.hashCode() ?: 0)
        result = 31 * result + downloadOptions.hashCode()
        result = 31 * result + (if (isSuccess) 1 else 0)
        result = 31 * result + (if (needLogin) 1 else 0)
        result = 31 * result + extraDataJsonObj.hashCode()
        return result
    }

    override fun toString(): String {
        return "DownloadDatas(pageUrl=$pageUrl, title=$title, webId=$webId, imageUrl=$imageUrl, duration=$duration, durationStr=$durationStr, downloadOptions=$downloadOptions, isSuccess=$isSuccess, needLogin=$needLogin, extraDataJsonObj=$extraDataJsonObj)"
    }

    /**
     * pageUrl is cleared too, and extraDataJsonObj gets a new object rather than being emptied.
     */
    fun reset() {
        this.pageUrl = ""
        this.title = ""
        this.webId = ""
        this.imageUrl = ""
        this.duration = 0
        this.durationStr = ""
        this.downloadOptions.clear()
        this.isSuccess = false
        this.needLogin = false
        this.extraDataJsonObj = JSONObject()
    }

}
