/*
 * Turns row actions from the download list's adapter into work on the owning fragment: opening or
 * streaming a file, copying text or links, opening the page URL, re-submitting a download, and
 * pausing, resuming or cancelling it. Pausing only records the item's id in the shared paused-id
 * collection in DownloadHelper. Resume and cancel are launched on the fragment's IO scope. Most
 * actions then log an analytics event, and pause, resume and cancel also show an ad.
 */
package app.downloads.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import app.adapter.DownloadAdapter.DownloadActionListener
import app.data.DownloadEntity
import app.data.DownloadHelper
import app.download.DownloadStatus
import app.download.utils.DownloadUtils
import com.facebook.appevents.AppEventsCommon
import app.config.AppConfig
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.Media3PlayerActivity
import kotlinx.coroutines.launch
import app.logging.ErrorLogger

/**
 * Defines the user actions available for a download item (play, copy, cancel, pause, etc.).
 */
class DownloadItemActions(private val fragment: DownloadFragment) :
    DownloadActionListener {
    /**
     * A finished item opens its local file, tagged with the "DownloadQueue" source. An unfinished
     * video is streamed from its video URL in the player activity. Any other item opens nothing,
     * but the click event below is still logged.
     */
    override fun onItemClick(fileEntity: DownloadEntity) {
        if (fileEntity.status == DownloadStatus.DOWNLOADED.status) {
            DownloadUtils.openFile(fileEntity, fragment.activity, "DownloadQueue")
        } else if (fileEntity.isVideo) {
            val intent = Intent(fragment.activity, Media3PlayerActivity::class.java)
            intent.putExtra("title", fileEntity.title)
            intent.putExtra("type", "url")
            intent.putExtra("image_url", fileEntity.imageUrl)
            intent.putExtra("url", fileEntity.videoUrl)
            fragment.startActivity(intent)
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("playVideoByUrlFromDownloading", null)
        }
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickPlayFromDownloading", null)
    }

    /**
     * Puts the item's caption text on the clipboard as plain text and confirms with a short toast.
     */
    override fun onCopyText(fileEntity: DownloadEntity) {
        val activity = fragment.requireActivity()
        val text = fileEntity.text
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("simpletext", text)
        clipboard.setPrimaryClip(clip)
        val notice = fragment.getString(R.string.copied)
        Toast.makeText(fragment.activity?.applicationContext, notice, Toast.LENGTH_SHORT).show()
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadingItemCopyText", null)
    }

    /**
     * Opens the item's page URL in whatever app handles ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK is
     * needed because the intent starts from the application context rather than an activity.
     */
    override fun onOpenInTwitter(fileEntity: DownloadEntity) {
        val url = fileEntity.url
        val context: Context = fragment.requireActivity().applicationContext
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.parse(url)
        context.startActivity(intent)
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("openPageUrlInBrowser", null)
    }

    /**
     * Reuses the fragment's normal download path by putting the URL into the input field and
     * clicking the button. The casts of the overlay and label bindings throw if those views are
     * other types, and such exceptions are caught and logged.
     */
    override fun onDownloadAgain(fileEntity: DownloadEntity) {
        try {
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickDownloadingItemDownloadAgain", null)
            fragment.currentUrl = fileEntity.url
            (fragment.binding.overlay as AppCompatEditText).setText(fileEntity.url)
            (fragment.binding.label as AppCompatButton).performClick()
        } catch (e: Exception) {
            ErrorLogger.instance.d(e)
        }
    }

    /**
     * Same clipboard flow as onCopyText, but it copies the item's page URL instead of its text.
     */
    override fun onCopyLink(fileEntity: DownloadEntity) {
        val activity = fragment.requireActivity()
        val url = fileEntity.url
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("simpletext", url)
        clipboard.setPrimaryClip(clip)
        val notice = fragment.getString(R.string.copied)
        Toast.makeText(fragment.activity?.applicationContext, notice, Toast.LENGTH_SHORT).show()
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadingItemCopyLink", null)
    }

    /**
     * The id is added only if it is absent, so repeated pause taps do not add duplicates. The add
     * itself holds the collection's lock, as other code may read or change the same collection.
     */
    override fun onPause(fileEntity: DownloadEntity) {
        val context = fragment.requireActivity().applicationContext
        val pausedIds = DownloadHelper.pausedIds
        if (!pausedIds.contains(fileEntity.id)) {
            synchronized(pausedIds) {
                pausedIds.add(fileEntity.id)
            }
        }
        AppConfig.adInstance?.show(fragment.requireActivity())
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickPauseDownload", null)
    }

    /**
     * The resume runs on the IO scope without being awaited, so the ad and the event below follow
     * right away, before the download has restarted.
     */
    override fun onResume(fileEntity: DownloadEntity) {
        fragment.ioScope.launch {
            fragment.resumeDownload(fileEntity)
        }
        AppConfig.adInstance?.show(fragment.requireActivity())
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickResumeDownload", null)
    }

    /**
     * Like resume, the cancel is launched on the IO scope and not awaited before the ad is shown.
     */
    override fun onCancel(fileEntity: DownloadEntity) {
        fragment.ioScope.launch {
            fragment.cancelDownload(fileEntity)
        }
        AppConfig.adInstance?.show(fragment.requireActivity())
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickCancelDownload", null)
    }
}
