package download.video.tiktok.nowatermark.tiktokdownloader.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import app.config.AppConfig
import app.data.DownloadEntity
import app.data.DownloadListener2
import app.data.DownloadManager
import app.download.FileType
import app.download.MediaCategory
import app.download.MediaStoreInfo
import app.download.SiteInfo
import app.downloader.Downloader
import app.prefs.AppPreferences
import app.download.utils.DownloadUtils
import app.download.utils.MediaUtils
import app.download.utils.ViewUtils
import com.facebook.appevents.AppEventsCommon
import download.video.tiktok.nowatermark.tiktokdownloader.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/*
 * The helpers that the downloaded-files list (ui/fragments/DownloadedItemsFragment and its
 * helpers, ui/adapters/DownloadedItemAdapter) calls under these names. Each one hands the work to
 * the app's own utilities (DownloadUtils, MediaUtils, ViewUtils, AppConfig, DownloadManager).
 */

/** Analytics events of the list, logged to the app's analytics holder. */
object Analytics {
    fun logEvent(name: String) {
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent(name, null)
    }

    fun logEvent(name: String, bundle: Bundle?) {
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent(name, bundle)
    }

    fun logEventWithParams(name: String, bundle: Bundle?) = logEvent(name, bundle)
}

/** Toasts and tints. */
object ImageHelper {
    fun showToast(text: String, length: Int, context: Context?) = ViewUtils.showToast(text, length, context)

    fun setImageTint(imageView: ImageView, color: Int) =
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color))

    /** The colour a theme attribute names, or 0 when the theme has none. */
    fun getAttrColor(context: Context, attr: Int): Int {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true)) return 0
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }
}

/** Storage generation, permission, clipboard and browser. */
object FileNameHelper {
    /** Before Android Q, files are reached by their path. */
    fun isLegacyStorage(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    fun usesDirectFileAccess(): Boolean = isLegacyStorage()

    fun isAndroidQOrLater(): Boolean = !isLegacyStorage()

    /** Writing shared storage needs the permission only before Android Q. */
    fun hasStoragePermission(activity: AppCompatActivity): Boolean =
        !isLegacyStorage() || ContextCompat.checkSelfPermission(
            activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

    fun requestStoragePermission(activity: AppCompatActivity, requestCode: Int) =
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)

    fun openUrlInBrowser(url: String, activity: Activity) = ViewUtils.openInBrowser(url, activity)

    fun copyToClipboard(activity: Activity, text: String) = ViewUtils.copyToClipboard(activity, text)

    fun formatFileSize(bytes: Long): String = MediaUtils.formatFileSize(bytes)

    fun formatDuration(millis: Int): String = CommonUtils.formatDuration(millis)

    fun getClipboardText(activity: Activity): String? = ViewUtils.getClipboardText(activity)

    fun isUrl(url: String?): Boolean = ViewUtils.isValidUrl(url)

    fun copyLink(activity: Activity, link: String) = ViewUtils.copyToClipboard(activity, link)

    /** Shares a link with the page title as subject, through the system's chooser. */
    fun shareLink(activity: Activity, link: String, title: String) {
        val intent = android.content.Intent(android.content.Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(android.content.Intent.EXTRA_SUBJECT, title)
            .putExtra(android.content.Intent.EXTRA_TEXT, link)
        activity.startActivity(android.content.Intent.createChooser(intent, title))
    }

    /** A date-time stamp for names of files found on a page. */
    fun timestamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date())

    /**
     * A link as a page writes it made absolute: "//host/x" takes the scheme, "/x" the scheme and
     * the given host; anything else stays as it is.
     */
    fun resolveUrl(url: String, schema: String = "https", host: String? = null): String = when {
        url.startsWith("//") -> "$schema:$url"
        url.startsWith("/") && !host.isNullOrEmpty() -> "$schema://$host$url"
        else -> url
    }
}

object CommonUtils {
    fun isLegacyStorage(): Boolean = FileNameHelper.isLegacyStorage()

    fun formatFileSize(bytes: Long): String = MediaUtils.formatFileSize(bytes)

    /** The entities keep durations in milliseconds. */
    fun formatDuration(millis: Int): String = MediaUtils.formatDuration(millis / 1000)
}

/** Keyboard of the rename dialog. */
object KeyboardUtils {
    fun hideKeyboard(context: Context, view: View) = ViewUtils.hideKeyboard(context, view)

    fun showKeyboard(view: View) = ViewUtils.requestFocusWhenReady(view)
}

/** Remote thumbnail links that no longer load (TikTok's signed image links expire). */
object LinkChecker {
    /** Past the expiry that the link carries (x-expires, epoch seconds); a link without one is not expired. */
    fun isExpired(url: String?): Boolean {
        val expires = url?.let { Uri.parse(it).getQueryParameter("x-expires")?.toLongOrNull() } ?: return false
        return expires * 1000 < System.currentTimeMillis()
    }
}

/** MediaStore rows and files, by MediaCategory typeId. */
object MediaStoreHelper {
    fun getContentUri(typeId: Int, id: Long): Uri? = MediaUtils.getMediaUriWithId(typeId, id)

    /** The collection new files of that type go to. */
    fun getContentUri(typeId: Int): Uri? = MediaUtils.getExternalContentUri(typeId)

    fun findUri(typeId: Int, id: Long): Uri? = getContentUri(typeId, id)

    fun findMediaFile(context: Context, uri: Uri?): MediaStoreInfo? = MediaUtils.queryMediaInfo(context, uri)

    fun findFile(context: Context, uri: Uri?): MediaStoreInfo? = MediaUtils.queryMediaInfo(context, uri)

    fun getMediaEntry(context: Context, uri: Uri?): MediaStoreInfo? = MediaUtils.queryMediaInfo(context, uri)

    /** The MediaStore row of a file path, once the scanner has indexed it. */
    fun insertFile(context: Context, path: String, typeId: Int): MediaStoreInfo? =
        MediaUtils.queryMediaFileInfoByPath(context, path, typeId)

    /** "mp4" for "clip.mp4", null when the name has none. */
    fun getFileExtension(name: String): String? = name.substringAfterLast('.', "").ifEmpty { null }

    /** Characters that no file system takes become "_", and the name is cut to maxLength. */
    fun sanitizeFileName(name: String, maxLength: Int): String =
        MediaUtils.truncateString(name.replace(Regex("[\\\\/:*?\"<>|]"), "_"), maxLength)

    fun scanFile(context: Context?, path: String, callback: (Uri) -> Unit) =
        MediaUtils.scanMediaFile(context, path) { uri -> if (uri != null) callback(uri) }

    fun deleteFile(path: String): Boolean = File(path).delete()

    /** Deletes the file at a path; the scan of that path then drops its MediaStore row. */
    fun deleteFromMediaStore(path: String): Boolean = File(path).delete()

    /** "mp4" for ".../clip.mp4?x=1", "" when the link names none. */
    fun extensionFromUrl(url: String): String = MediaUtils.getFileExtension(url)

    fun mediaTypeOf(extension: String): FileType = MediaUtils.getMediaTypeForExtension(extension)
}

/** Opening, deleting and re-requesting downloaded files. */
object FileActionUtils {
    fun openFile(file: DownloadEntity, activity: Activity) = DownloadUtils.openFile(file, activity, "")

    fun deleteFromStorage(activity: Activity, file: DownloadEntity): Boolean = DownloadUtils.deleteFile(activity, file)

    /** The name of the site a URL belongs to, "" for none. */
    fun resolveSource(url: String): String = DownloadUtils.detectSourceType(url)?.name ?: ""

    fun getCookie(): String = DownloadUtils.getInstagramCookie()

    fun getFileTypeIcon(fileType: FileType): Int = DownloadUtils.getFileTypeIcon(fileType)

    fun getFileTypeImage(fileType: FileType): Int = DownloadUtils.getFilePreviewIcon(fileType)

    /** Links that are not extracted when copied (YouTube's). */
    fun isBlocked(url: String): Boolean = DownloadUtils.isYoutubeUrl(url)

    fun isDownloaded(url: String): Boolean = DownloadUtils.isDownloadedUrl(url)

    /** Opens the file downloaded from a link. */
    fun openFile(activity: Activity, url: String) = DownloadUtils.openDownloadedUrl(activity, url)

    fun detectSource(url: String): SiteInfo? = DownloadUtils.detectSourceType(url)

    fun findExtractor(name: String): Downloader? = DownloadUtils.getSourceByName(name)

    fun resolveExtractors(source: String?, url: String): String? = DownloadUtils.resolveExtractSourceOrder(source, url)

    fun buildSearchUrl(engine: String, isQuery: Boolean): String = DownloadUtils.buildSearchUrl(engine, isQuery)
}

/** The download engine as the list calls it, and the files tab's counter. */
object BadgeManager {
    fun resetBadge() {
        DownloadManager.counter = 0
    }

    /** Queues the file at the head; false when it is queued already. */
    fun prepareDownload(context: Context?, file: DownloadEntity, index: Boolean): Boolean =
        DownloadManager.enqueue(file, index)

    suspend fun retryDownload(context: Context, file: DownloadEntity, listener: DownloadListener2?) =
        DownloadManager.resume(context, file, listener)

    fun findByUrl(url: String): DownloadEntity? = DownloadManager.downloadQueue.find { it.url == url }
}

/** Ad and file settings of the list, read from AppConfig. */
object AdSettings {
    fun getSourceExtractors(siteName: String): String = AppConfig.getSourceExtractors(siteName)

    /** The site the app is set to. */
    fun current(): SiteInfo = AppConfig.selectedSite

    fun getFirstNativeAdIndex(): Int = AppConfig.FIRST_NATIVE_AD_INDEX

    fun getNativeAdInterval(): Int = AppConfig.nativeAdInterval

    fun isAdsEnabled(): Boolean = AppConfig.adsEnabled

    fun isNativeAdEnabled(): Boolean = AppConfig.nativeAdsEnabled

    fun isNativeAdAvailable(activity: Activity, adSize: String): Boolean = AppConfig.canShowNativeAd(activity, adSize)

    fun showNativeAd(activity: Activity, adSize: String, container: ViewGroup) = AppConfig.showNativeAd(activity, container, adSize)

    fun loadAd(activity: Activity, adSize: String, preload: Boolean) = AppConfig.loadNativeAd(activity, adSize, preload)

    fun getAppOpenAdManager() = AppConfig.appOpenAdManager

    fun isAppOpenAdEnabled(): Boolean = AppConfig.isAppOpenAdEnabled()

    fun getFileNameMaxLength(): Int = AppConfig.MAX_FILE_NAME_LENGTH

    /** Where public files of a type go: a MediaStore relative path from Q on, else a folder. */
    @Suppress("DEPRECATION")
    fun getStoragePath(context: Context?, typeId: Int): String {
        val base = when (typeId) {
            MediaCategory.VIDEO.fileType.typeId -> android.os.Environment.DIRECTORY_MOVIES
            MediaCategory.IMAGE.fileType.typeId, MediaCategory.GIF.fileType.typeId -> android.os.Environment.DIRECTORY_PICTURES
            MediaCategory.AUDIO.fileType.typeId -> android.os.Environment.DIRECTORY_MUSIC
            else -> android.os.Environment.DIRECTORY_DOWNLOADS
        }
        val dir = base + File.separator + (context?.getString(R.string.app_name) ?: "")
        return if (FileNameHelper.isAndroidQOrLater()) dir
        else File(android.os.Environment.getExternalStorageDirectory(), dir).absolutePath
    }

    fun getDownloadDirectory(context: Context?, typeId: Int): String = getStoragePath(context, typeId)

    /** The private folder of a type: inside the app's own storage, which no other app lists. */
    fun privateFolderFor(context: Context, typeId: Int): String =
        File(context.filesDir, "private" + File.separator + FileType.FileTypeFinder().findByTypeId(typeId).typeName).absolutePath
}

/** Inflates a row layout into a parent without attaching it. */
fun inflateView(parent: ViewGroup, layout: Int, attach: Boolean): View =
    LayoutInflater.from(parent.context).inflate(layout, parent, attach)

/** The browser's settings, kept in the app's preferences under the browser tab's keys. */
object AppSettings {
    fun isPrivateMode(default: Boolean): Boolean = AppPreferences.prefs.getBoolean("browser_private_mode", default)

    fun isDesktopMode(): Boolean = AppPreferences.prefs.getBoolean("is_browser_desktop_mode_enabled", false)

    val searchEngine: String?
        get() = AppPreferences.prefs.getString("browser_search_engine", "google")

    fun setLastUrl(url: String) {
        AppPreferences.prefs.edit().putString("browser_last_visited_url", url).apply()
    }

    /** Nothing to set up: each setting above has its default where it is read. */
    fun applyDefaults() {}
}
