/*
 * Groups helpers for routing a pasted link to an extractor, naming downloaded files, opening and
 * deleting them, and a few small lookups. Link routing has two stages: findDownloaderForUrl and
 * detectSourceType map a URL to site info by substring tests, and getSourceByName turns a site
 * name into a new Downloader. resolveExtractSourceOrder chains these with the configured extractor
 * order. File handling uses a plain file path below Android 10 (Q) or when storageType is 1, and a
 * MediaStore id otherwise. The object keeps no state of its own; it reads AppConfig,
 * AppPreferences and DownloadManager.downloadedItems.
 */
package app.download.utils

import android.app.Activity
import android.app.RecoverableSecurityException
import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.webkit.URLUtil
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.facebook.appevents.AppEventsCommon
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.Media3PlayerActivity
import app.config.AppConfig
import app.data.DownloadEntity
import app.data.DownloadManager
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.DialogContentEditTextBinding
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.FileType
import app.download.MediaCategory
import app.download.SiteId
import app.download.SiteInfo
import app.download.SourceSite
import app.downloader.CustomExtractor
import app.downloader.Downloader
import app.downloader.DailymotionExtractor
import app.downloader.FacebookExtractor
import app.downloader.ImgurExtractor
import app.downloader.InstagramApiExtractor
import app.downloader.InstagramExtractor
import app.downloader.IzleseneExtractor
import app.downloader.LikeeExtractor
import app.downloader.LinkedinExtractor
import app.downloader.MxtakatakExtractor
import app.downloader.NaverExtractor
import app.downloader.PinterestExtractor
import app.downloader.SiteDownloader
import app.downloader.TikmateExtractor
import app.downloader.TikTokExtractor
import app.downloader.TtDownloaderExtractor
import app.downloader.TwitterExtractor
import app.downloader.VimeoExtractor
import app.downloader.VimeoSource
import app.downloader.VliveSource
import app.scraper.EpornerSource
import app.scraper.PornhubSource
import app.scraper.RedTubeProvider
import app.scraper.ThumbzillaProvider
import app.scraper.XHamsterExtractor
import app.scraper.XnxxExtractor
import app.scraper.XVideosParser
import app.scraper.YouJizzParser
import app.scraper.YouPornParser
import app.downloads.fragment.ShowKeyboardListener
import app.logging.ErrorLogger
import app.prefs.AppPreferences
import java.io.File
import java.util.Date
import java.util.Locale

/**
 * Utility functions for download operations
 */
object DownloadUtils {
    /**
     * Delete a file from storage
     * @param activity Current activity context
     * @param fileEntity File to delete
     * @return False if a user approval request was launched, true otherwise
     */
    fun deleteFile(activity: Activity, fileEntity: DownloadEntity): Boolean {
        // Files with storageType 1, and every file below Q, are deleted by path in the else
        // branch; only shared-storage files on Q and later go through the ContentResolver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && fileEntity.storageType != 1) {
            try {
                // Images and GIFs share the images collection, and any other type falls back to
                // the Downloads collection, so the id in mediaId must belong to the collection
                // picked here.
                val mediaStoreUri = when (fileEntity.fileTypeId) {
                    MediaCategory.IMAGE.fileType.typeId -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    MediaCategory.GIF.fileType.typeId -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    MediaCategory.VIDEO.fileType.typeId -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    MediaCategory.AUDIO.fileType.typeId -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    else -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Downloads.EXTERNAL_CONTENT_URI
                        else null
                    }
                }
                // The row URI is the collection URI with mediaId appended, and the delete also
                // filters on _ID, so at most that one row matches; the row count returned is not
                // checked.
                val fileUri = mediaStoreUri?.let {
                    ContentUris.withAppendedId(mediaStoreUri, fileEntity.mediaId)
                }
                fileUri?.let {
                    activity.contentResolver?.delete(
                        fileUri,
                        "${MediaStore.MediaColumns._ID} = ?",
                        arrayOf(fileEntity.mediaId.toString())
                    )
                }
            } catch (e: SecurityException) {
                // Only a RecoverableSecurityException carries a user action that can grant access;
                // a plain SecurityException ends the method here with true, as if nothing had
                // failed.
                val recoveryRequest =
                    if (e is RecoverableSecurityException) {
                        e
                    } else {
                        null
                    } ?: return true
                // Ask the user to approve the deletion; 224 is the request code
                activity.startIntentSenderForResult(
                    recoveryRequest.userAction.actionIntent.intentSender,
                    224,
                    null,
                    0,
                    0,
                    0,
                    null
                )
                // False tells the caller that deletion is waiting on the user's answer, which
                // Android delivers to this activity's result callback with the request code above.
                return false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // File.delete reports failure by returning false, which is ignored, so true from this
            // method does not prove the file is gone.
            try {
                File(fileEntity.filePath).delete()
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }
        // Reached after a delete, after a logged failure, or when no collection URI was found, so
        // true only means no approval request is pending.
        return true
    }

    /**
     * Build a sanitized filename
     * @param siteInfo Site information (optional)
     * @param fileDataEntity File data
     * @param downloadOption Selected download option
     * @return Sanitized filename
     */
    fun buildFileName(
        context: Context,
        fileDataEntity: DownloadDatas,
        downloadOption: DownloadOption,
        siteInfo: SiteInfo? = null
    ): String {
        // The prefix is the lower-cased site name plus underscore, with the web id and another
        // underscore added when present; for site "Foo" and webId "123" it is "foo_123_".
        val fileNamePrefix = if(siteInfo != null) {
            (if (fileDataEntity.webId.isNullOrEmpty()) {
                "${siteInfo.name.lowercase(Locale.ENGLISH)}_"
            } else {
                "${siteInfo.name.lowercase(Locale.ENGLISH)}_${fileDataEntity.webId}_"
            })
        } else {
            ""
        }

        val originalFileName = "${fileDataEntity.title}_${downloadOption.label}"
            .replace("\u0131", "i")
            .replace("I", "i")

        // The first pattern turns runs of punctuation, dots included, into one space. The second
        // turns anything that is not a letter, digit, dot or hyphen (such as the underscore) into
        // a space, and the third collapses space runs. Example: "My Video!_720p" becomes "My Video
        // 720p".
        val sanitizedFileName1 = originalFileName
            .replace("[\\\\/:\"*?<>|#.!@#$%^&*()+¡™£¢∞§¶•ªº–≠\"',=~`]+".toRegex(), " ")
            .replace("[^a-zA-Z0-9\\.\\-]".toRegex(), " ")
            .replace("\\s+".toRegex(), " ")

        // Leaves 30 characters of the overall limit for the prefix, timestamp and separators added
        // below.
        val maxFilePrefixLength = AppConfig.MAX_FILE_NAME_LENGTH - 30
        val truncatedFileName1 = MediaUtils.truncateString(sanitizedFileName1, maxFilePrefixLength)

        // The millisecond timestamp keeps names for the same title and option distinct. With a
        // prefix, the template adds another underscore, so the example gives "foo_123__<millis>_My
        // Video 720p".
        val fileName = if (fileNamePrefix.isEmpty()) {
            "${Date().time}_$truncatedFileName1"
        } else {
            "${fileNamePrefix}_${Date().time}_$truncatedFileName1"
        }
        // The name is cut again to the overall limit, because a long site name or web id can push
        // the prefixed string past it.
        return MediaUtils.truncateString(fileName, AppConfig.MAX_FILE_NAME_LENGTH)
    }


    /**
     * Find appropriate downloader for a URL
     * @param url URL to handle
     * @return Source information if compatible downloader exists, null otherwise
     */
    fun findDownloaderForUrl(url: String): SiteInfo? {
        // When the user has chosen the catch-all downloader, every URL, even a non-network one, is
        // routed to it without any host checks.
        val sourceType = AppConfig.selectedSite

        if (sourceType == SourceSite.ALL_DOWNLOADER.source) {
            return SourceSite.ALL_DOWNLOADER.source
        }

        // This result is used only at the end. It decides whether a URL that none of the dedicated
        // checks below match can still go to the catch-all downloader.
        val source = detectSourceType(url)

        // Each test needs an http or https URL and searches the whole string, query included,
        // case-sensitively. The first match wins, so the order of these lines decides overlaps.
        if (URLUtil.isNetworkUrl(url) && url.contains("twitter.com", false)) return SourceSite.TWITTER.source
        if (URLUtil.isNetworkUrl(url) && url.contains("instagram.com", false)) return SourceSite.INSTAGRAM.source
        if (URLUtil.isNetworkUrl(url) && (url.contains("pinterest.com", false) || url.contains("pin.it", false))) return SourceSite.PINTEREST.source
        if (URLUtil.isNetworkUrl(url) && url.contains("tiktok.com", false)) return SourceSite.TIKTOK.source

        if (URLUtil.isNetworkUrl(url) && (url.contains("dailymotion.com", false) || url.contains("dai.ly", false))) return SourceSite.DAILYMOTION.source
        if (URLUtil.isNetworkUrl(url) && (url.contains("facebook.com", false) || url.contains("fb.watch", false))) return SourceSite.FACEBOOK.source
        if (URLUtil.isNetworkUrl(url) && url.contains("vk.com", false)) return SourceSite.VK.source
        if (URLUtil.isNetworkUrl(url) && url.contains("vimeo.com", false)) return SourceSite.VIMEO.source

        // Sites that detectSourceType knows but that have no dedicated SourceSite entry here are
        // all sent to the catch-all downloader.
        if (source != null) {
            return SourceSite.ALL_DOWNLOADER.source
        }

        return null
    }

    /**
     * The name is trimmed and upper-cased with the English locale, so the match ignores case and
     * padding and does not depend on the device language. Each call builds a new Downloader, and
     * unknown names give null.
     */
    fun getSourceByName(sourceName: String): Downloader? {
        return when (sourceName.trim().uppercase(Locale.ENGLISH)) {
            // Several names map to SiteDownloader with different numeric arguments rather than to
            // a dedicated class.
            SiteId.TWITTER.siteInfo.name -> SiteDownloader(13)
            SiteId.TWDOWN.siteInfo.name -> SiteDownloader(12)
            SiteId.TIKTOK.siteInfo.name -> CustomExtractor()
            SiteId.SNAPTIK.siteInfo.name -> SiteDownloader(8)
            SiteId.MUSICALLYDOWN.siteInfo.name -> TikTokExtractor()
            SiteId.TTDOWNLOADER.siteInfo.name -> TtDownloaderExtractor()
            SiteId.TIKMATE.siteInfo.name -> TikmateExtractor()
            SiteId.SAVETTCC.siteInfo.name -> SiteDownloader(6)
            SiteId.TT34237167103.siteInfo.name -> SiteDownloader(10)
            SiteId.TIKTOK_HOSSAM.siteInfo.name -> SiteDownloader(9)
            SiteId.DAILYMOTION.siteInfo.name -> DailymotionExtractor()
            SiteId.PINTEREST.siteInfo.name -> SiteDownloader(5)
            SiteId.INSTAGRAM.siteInfo.name -> InstagramApiExtractor()
            SiteId.VIMEO.siteInfo.name -> VimeoSource()
            SiteId.FACEBOOK.siteInfo.name -> FacebookExtractor()
            SiteId.BOTDOWNLOADER_PINTEREST.siteInfo.name -> PinterestExtractor()
            SiteId.PINT_EXPERTSTOOL.siteInfo.name -> SiteDownloader(1)
            SiteId.BOTDOWNLOADER_TWITTER.siteInfo.name -> TwitterExtractor()
            SiteId.BOTDOWNLOADER_INSTAGRAM.siteInfo.name -> InstagramExtractor()
            SiteId.BOTDOWNLOADER_VIMEO.siteInfo.name -> VimeoExtractor()
            SiteId.GETFVID_FACEBOOK.siteInfo.name -> SiteDownloader(2)
            SiteId.INSTASAVE_INSTAGRAM.siteInfo.name -> SiteDownloader(4)
            SiteId.INSTAPHOTODOWNLOADER.siteInfo.name -> SiteDownloader(3)
            SiteId.IMGUR.siteInfo.name -> ImgurExtractor()
            SiteId.BAIDU.siteInfo.name -> SiteDownloader(0)
            SiteId.XVIDEOS.siteInfo.name -> XVideosParser()
            SiteId.XNXX.siteInfo.name -> XnxxExtractor()
            SiteId.PRNHUB.siteInfo.name -> PornhubSource()
            SiteId.NAVER.siteInfo.name -> NaverExtractor()
            SiteId.VLIVE.siteInfo.name -> VliveSource()
            SiteId.XHAMSTER.siteInfo.name -> XHamsterExtractor()
            SiteId.IZLESENE.siteInfo.name -> IzleseneExtractor()
            SiteId.REDTUBE.siteInfo.name -> RedTubeProvider()
            SiteId.THUMBZILLA.siteInfo.name -> ThumbzillaProvider()
            SiteId.YOUPORN.siteInfo.name -> YouPornParser()
            SiteId.YOUJIZZ.siteInfo.name -> YouJizzParser()
            SiteId.EPORNER.siteInfo.name -> EpornerSource()
            SiteId.BOTDOWNLOADER_LIKEE.siteInfo.name -> LikeeExtractor()
            SiteId.BOTDOWNLOADER_MXTAKATAK.siteInfo.name -> MxtakatakExtractor()
            SiteId.BOTDOWNLOADER_LINKEDIN.siteInfo.name -> LinkedinExtractor()
            SiteId.SNAPCHAT.siteInfo.name -> SiteDownloader(7)
            SiteId.VK.siteInfo.name -> SiteDownloader(14)
            SiteId.TUMBLR.siteInfo.name -> SiteDownloader(11)
            else -> {
                null
            }
        }
    }

    /**
     * Unlike the other checks in this object, this one looks only at the parsed host, so a
     * matching substring in the path or query does not count. A URL with no host, such as a
     * relative or malformed one, gives false. The host test is case-sensitive.
     */
    fun isYoutubeUrl(url: String): Boolean {
        val host = Uri.parse(url).host
        return if (host == null) false
        else {
            host.contains("youtube.com", false) || host.contains("youtu.be", false)
        }
    }

    /**
     * Video and audio flags are checked before the typeId comparisons, so a type flagged as video
     * gets the video icon whatever its id; ids with no branch get the unknown icon.
     */
    fun getFileTypeIcon(fileType: FileType): Int {
        return when {
            fileType.isVideo -> {
                R.drawable.ic_file_type_video
            }
            fileType.isAudio -> {
                R.drawable.ic_file_type_audio
            }
            fileType.typeId == MediaCategory.IMAGE.fileType.typeId -> {
                R.drawable.ic_file_type_image
            }
            fileType.typeId == MediaCategory.DOCUMENT.fileType.typeId -> {
                R.drawable.ic_file_type_document
            }
            fileType.typeId == MediaCategory.ARCHIVE.fileType.typeId -> {
                R.drawable.ic_file_type_archive
            }
            fileType.typeId == MediaCategory.APPLICATION.fileType.typeId -> {
                R.drawable.ic_file_type_apk
            }
            else -> {
                R.drawable.ic_file_type_unknown
            }
        }
    }

    /**
     * Same mapping as getFileTypeIcon except that audio gets a dedicated preview drawable.
     */
    fun getFilePreviewIcon(fileType: FileType): Int {
        return when {
            fileType.isVideo -> {
                R.drawable.ic_file_type_video
            }
            fileType.isAudio -> {
                R.drawable.ic_audio_file_preview
            }
            fileType.typeId == MediaCategory.IMAGE.fileType.typeId -> {
                R.drawable.ic_file_type_image
            }
            fileType.typeId == MediaCategory.DOCUMENT.fileType.typeId -> {
                R.drawable.ic_file_type_document
            }
            fileType.typeId == MediaCategory.ARCHIVE.fileType.typeId -> {
                R.drawable.ic_file_type_archive
            }
            fileType.typeId == MediaCategory.APPLICATION.fileType.typeId -> {
                R.drawable.ic_file_type_apk
            }
            else -> {
                R.drawable.ic_file_type_unknown
            }
        }
    }

    fun openFile(
        fileEntity: DownloadEntity,
        activity: Activity?,
        analyticPrepend: String
    ) {
        // internalStorage chooses between the in-app player and an external viewer for videos;
        // isFileExists stops any intent from being sent for a missing file or media row.
        var internalStorage = false
        var isFileExists = false

        if (activity == null) {
            return
        }

        // Below Q every entity is treated as a path-based file, whatever its storageType.
        val fileUri: Uri? = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> {
                internalStorage = true
                isFileExists = File(fileEntity.filePath).exists()
                if (fileEntity.isVideo()) {
                    Uri.fromFile(File(fileEntity.filePath))
                } else {
                    // The authority packageName + ".provider" must equal the one declared for the
                    // app's FileProvider, or getUriForFile throws and no viewer is launched.
                    FileProvider.getUriForFile(
                        activity.applicationContext,
                        activity.packageName + ".provider",
                        File(fileEntity.filePath)
                    )
                }
            }

            // storageType 1 marks a file stored by path, resolved like the pre-Q case.
            fileEntity.storageType == 1 -> {
                internalStorage = true
                val file = File(fileEntity.filePath)
                isFileExists = file.exists()
                if (fileEntity.isVideo()) {
                    Uri.fromFile(file)
                } else {
                    FileProvider.getUriForFile(
                        activity.applicationContext,
                        activity.packageName + ".provider",
                        File(fileEntity.filePath)
                    )
                }
            }

            else -> {
                // For shared storage, the file counts as existing only when MediaStore still
                // returns info for its id; a null URI leaves isFileExists false.
                val uri = MediaUtils.getMediaUriWithId(
                    fileEntity.fileTypeId, fileEntity.mediaId
                )
                if (uri != null) {
                    isFileExists =
                        MediaUtils.queryMediaInfo(activity.applicationContext, uri) != null
                }
                uri
            }
        }

        if (isFileExists) {
            try {
                // The video, image, audio and other branches each log a different analytics event,
                // with analyticPrepend appended to tell the calling screens apart.
                if (fileEntity.isVideo()) {
                    // Path-based videos open in the in-app player, which gets the raw file path;
                    // MediaStore videos go to an external app through the content URI.
                    if (internalStorage) {
                        // These extra keys must match the ones Media3PlayerActivity reads.
                        val intent = Intent(activity, Media3PlayerActivity::class.java).apply {
                            putExtra(
                                "title", fileEntity.title()
                            )
                            putExtra("type", "file")
                            putExtra(
                                "image_url", fileEntity.imageUrl
                            )
                            putExtra(
                                "uri", fileEntity.filePath
                            )
                        }
                        activity.startActivity(intent)
                    } else {
                        // The read-permission flag lets the receiving app open a content URI it
                        // could not read on its own.
                        Intent(Intent.ACTION_VIEW, fileUri).apply {
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }.also(activity::startActivity)
                    }
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent(
                        "playVideo$analyticPrepend", null
                    )
                } else if (fileEntity.isImage()) {
                    Intent(Intent.ACTION_VIEW, fileUri).apply {
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }.also(activity::startActivity)
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent(
                        "viewImage$analyticPrepend", null
                    )
                } else if (fileEntity.fileTypeId == MediaCategory.AUDIO.fileType.typeId) {
                    Intent(Intent.ACTION_VIEW, fileUri).apply {
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }.also(activity::startActivity)
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent(
                        "playAudio$analyticPrepend", null
                    )
                } else {
                    Intent(Intent.ACTION_VIEW, fileUri).apply {
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }.also(activity::startActivity)
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent(
                        "viewDocument$analyticPrepend", null
                    )
                }
            } catch (e: ActivityNotFoundException) {
                // Raised when no installed app handles ACTION_VIEW for this URI and type; the user
                // gets a toast instead of a crash.
                val appName = activity.getString(R.string.no_apps_can_perform_this_action)
                Toast.makeText(activity, appName, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        } else {
            // Shown when the file or its MediaStore row is gone.
            val string = activity.getString(R.string.file_not_exists_error)
            Toast.makeText(activity.applicationContext, string, Toast.LENGTH_SHORT).show()
        }
    }

    fun showFeedbackDialog(
        activity: Activity
    ) {
        // The cast throws ClassCastException unless the activity is an AppCompatActivity.
        AlertDialog.Builder(activity as AppCompatActivity).apply {
            setTitle(activity.getString(R.string.feedback))
            val dialogViewBinding = DialogContentEditTextBinding.inflate(activity.layoutInflater).also {
                it.textViewDescription.visibility = View.VISIBLE
                it.editText.visibility = View.GONE
                it.editTextLarge.apply {
                    hint = activity.getString(R.string.feedback_dialog_input_hint)
                    visibility = View.VISIBLE
                }
            }
            setView(dialogViewBinding.root)

            // One listener instance serves both buttons and holds the large edit text, so it can
            // read the typed feedback.
            val listener = FeedbackClickListener(dialogViewBinding.editTextLarge, activity)
            setPositiveButton(activity.getString(R.string.send), listener)
            setNegativeButton(activity.getString(R.string.cancel), listener)
            create().apply {
                // The keyboard listener runs once the dialog is shown, so the large edit text
                // exists when it is focused.
                setOnShowListener(ShowKeyboardListener(dialogViewBinding.editTextLarge, 1))
                show()
            }
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("showedFeedbackForm", null)
        }
    }

    fun buildSearchUrl(selectedEngine: String, isQuery: Boolean): String {
        // With isQuery set, the engine's search path is appended to its base URL
        val searchEngine = when (selectedEngine) {
            "startpage" -> if (isQuery) "https://www.startpage.com/sp/search" else "https://www.startpage.com"
            "duckduckgolite" -> if (isQuery) "https://lite.duckduckgo.com/lite/?t=lightning&q=:q" else "https://lite.duckduckgo.com/lite"
            "yandex" -> if (isQuery) "https://www.yandex.com/search?text=:q" else "https://www.yandex.com"
            "ask" -> if (isQuery) "https://www.ask.com/web?q=:q" else "https://www.ask.com"
            "bing" -> if (isQuery) "https://www.bing.com/search?q=:q" else "https://www.bing.com"
            "baidu" -> if (isQuery) "https://www.baidu.com/s?wd=:q" else "https://www.baidu.com"
            "yahoo" -> if (isQuery) "https://search.yahoo.com/search?p=:q" else "https://search.yahoo.com"
            "duckduckgo" -> if (isQuery) "https://duckduckgo.com/q=:q" else "https://duckduckgo.com"
            else -> if (isQuery) "https://www.google.com/search?q=:q" else "https://www.google.com"
        }
        // Query forms keep the literal ":q" token; this method does no substitution. An
        // unrecognised engine key falls to the else branch.
        return searchEngine
    }

    /**
     * Cookies are stored per account under a key that ends with the username, so switching the
     * stored username switches the cookie returned.
     */
    fun getInstagramCookie(): String {
        val currentInstaAccount = AppPreferences.prefs.getString(
            "insta_account_username", null
        )
        // With no stored username, or no cookie for it, the result is an empty string rather than
        // null.
        if (currentInstaAccount != null) {
            val cookie = AppPreferences.prefs.getString(
                "insta_account_cookie_" + currentInstaAccount, ""
            )
            if (cookie != null) {
                return cookie
            }
        }
        return ""
    }


    /**
     * Detects source type from URL
     * @param url URL to analyze
     * @return Source information if recognized, null otherwise
     */
    fun detectSourceType(url: String): SiteInfo? {

        // Same rules as findDownloaderForUrl: network URL required, substring search over the
        // whole URL, case-sensitive, first match wins.
        if (URLUtil.isNetworkUrl(url) && url.contains("twitter.com", false)) return SiteId.TWITTER.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("instagram.com", false)) return SiteId.INSTAGRAM.siteInfo
        if (URLUtil.isNetworkUrl(url) && (url.contains("pinterest.com", false) || url.contains("pin.it", false))) return SiteId.PINTEREST.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("tiktok.com", false)) return SiteId.TIKTOK.siteInfo

        if (URLUtil.isNetworkUrl(url) && (url.contains("dailymotion.com", false) || url.contains("dai.ly", false))) return SiteId.DAILYMOTION.siteInfo
        if (URLUtil.isNetworkUrl(url) && (url.contains("facebook.com", false) || url.contains("fb.watch", false))) return SiteId.FACEBOOK.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("vk.com", false)) return SiteId.VK.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("vimeo.com", false)) return SiteId.VIMEO.siteInfo

        if (URLUtil.isNetworkUrl(url) && url.contains("imgur.com", false)) return SiteId.IMGUR.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("baidu.com", false)) return SiteId.BAIDU.siteInfo
        // Two checks use a bare name with no domain suffix, so any URL containing that name
        // anywhere matches them.
        if (URLUtil.isNetworkUrl(url) && url.contains("xvideos", false)) return SiteId.XVIDEOS.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("xnxx.com", false)) return SiteId.XNXX.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("pornhub.com", false)) return SiteId.PRNHUB.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("naver.com", false)) return SiteId.NAVER.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("vlive.tv", false)) return SiteId.VLIVE.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("xhamster", false)) return SiteId.XHAMSTER.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("izlesene.com", false)) return SiteId.IZLESENE.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("redtube.com", false)) return SiteId.REDTUBE.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("thumbzilla.com", false)) return SiteId.THUMBZILLA.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("youporn.com", false)) return SiteId.YOUPORN.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("youjizz.com", false)) return SiteId.YOUJIZZ.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("eporner.com", false)) return SiteId.EPORNER.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("likee.video", false)) return SiteId.LIKEE.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("mxtakatak.com", false)) return SiteId.MXTAKATAK.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("linkedin.com", false)) return SiteId.LINKEDIN.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("snapchat.com", false)) return SiteId.SNAPCHAT.siteInfo
        if (URLUtil.isNetworkUrl(url) && url.contains("tumblr.com", false)) return SiteId.TUMBLR.siteInfo
        // Null means the URL is not a network URL or no listed substring occurs in it.
        return null
    }

    /** A link whose download finished while the app runs (DownloadManager keeps those). */
    fun isDownloadedUrl(url: String?): Boolean =
        !url.isNullOrEmpty() && DownloadManager.downloadedItems.any { it.pageUrl == url }

    /** Opens the file that was downloaded from this link. */
    fun openDownloadedUrl(activity: Activity, url: String) {
        // When the same link was downloaded more than once, the last matching entry in the list is
        // opened; with no match nothing happens.
        DownloadManager.downloadedItems.lastOrNull { it.pageUrl == url }?.let { openFile(it, activity, "DownloadedUrl") }
    }

    /**
     * The extractor names to try for a link when the remote order names none: the given ones, else
     * the configured order of the site the link belongs to, else that site's own extractor.
     */
    fun resolveExtractSourceOrder(extractSource: String?, url: String): String? {
        // A non-empty caller-supplied order always wins and is returned unchanged.
        if (!extractSource.isNullOrEmpty()) return extractSource
        // URLs that route to no downloader get null, so no extraction is attempted.
        val site = findDownloaderForUrl(url) ?: return null
        // An empty configured order falls back to the site's own name, but only when
        // getSourceByName can build a Downloader for it; otherwise the result is null.
        return AppConfig.getSourceExtractors(site.name).ifEmpty { site.name.takeIf { getSourceByName(it) != null } }
    }

    fun isAllDownloaderUrl(url: String): Boolean {
        val siteInfo = findDownloaderForUrl(url)
        // True when the URL routes to the same site info as the selected site. When the catch-all
        // downloader is selected, findDownloaderForUrl returns it for every URL, so this is then
        // always true.
        return siteInfo == AppConfig.selectedSite
    }
}
