/*
 * Shows the outcome of extracting a video link in a bottom sheet dialog, as a loading view, a list
 * of download options, or an error view with a fallback website. The constructor inflates the
 * layout, keeps the dialog fully expanded and wires the options list and both buttons. Callers
 * then use showLoadingSheet while extraction runs and showInfo with its result. Each of those
 * calls leaves just one of the three view groups visible. A nested listener turns download
 * callbacks into EventBus events.
 */
package app.download.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapter.DownloadOptionItemAdapter as DownloadOptionAdapter
import app.config.AppConfig
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.DownloadOptionsBottomsheetBinding
import app.download.DownloadDatas
import app.download.DownloadStatus
import app.download.EventDownloadProgress
import app.download.EventDownloadStart
import app.download.EventDownloadStatusChanged
import app.download.SiteInfo
import app.data.DownloadEntity
import app.data.DownloadListener2
import app.handlers.DialogDismissListener
import app.listener.DownloadListener
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.WebBrowserAlternativeWebsiteForDownloadActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.greenrobot.eventbus.EventBus

class DownloadOptionsSheet(
    val activity: Activity,
    val fragment: Fragment?,
    var callback: DownloadListener?
) {
    val coroutineContext = CoroutineScope(Dispatchers.IO)
    var listener = DownloadStatusListener()

    /**
     * Holds the last result given to showInfo, even when it is null. The fallback button reads its
     * pageUrl when url is empty.
     */
    var videoInfo: DownloadDatas? = null
    var siteInfo: SiteInfo? = null
    /** The link being extracted, handed to the alternative website when extraction fails. */
    var url = ""
    lateinit var downloadOptionsBinding: DownloadOptionsBottomsheetBinding
    lateinit var bottomSheetDialog: BottomSheetDialog
    var adapter: DownloadOptionAdapter? = null

    init {
        val view = activity.layoutInflater.inflate(R.layout.download_options_bottomsheet, null, false)
        downloadOptionsBinding = DownloadOptionsBottomsheetBinding.bind(view)
        bottomSheetDialog = BottomSheetDialog(activity)
        bottomSheetDialog.apply {
            setContentView(downloadOptionsBinding.root)
            // With skipCollapsed set, dragging the sheet down hides it instead of stopping at a
            // collapsed height.
            behavior.skipCollapsed = true
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            setOnDismissListener(DialogDismissListener(this@DownloadOptionsSheet, 1))
        }

        downloadOptionsBinding.recyclerViewDownloadOptions.layoutManager = LinearLayoutManager(activity.applicationContext)
        downloadOptionsBinding.recyclerViewDownloadOptions.itemAnimator = DefaultItemAnimator()
        // The adapter starts with an empty list and showInfo fills it. The cast throws if the
        // activity is not an AppCompatActivity.
        adapter = DownloadOptionAdapter(activity as AppCompatActivity, arrayListOf(), DownloadOptionListener(this))
        downloadOptionsBinding.recyclerViewDownloadOptions.adapter = adapter
        downloadOptionsBinding.buttonHowToDownload.setOnClickListener(HowToDownloadClickListener(this))
        // The error group offers the same link on a third-party download website.
        downloadOptionsBinding.buttonTryAgainWithWebBrowser.setOnClickListener {
            // With url empty and videoInfo or its pageUrl null, the extra is an empty string.
            activity.startActivity(Intent(activity, WebBrowserAlternativeWebsiteForDownloadActivity::class.java).putExtra("url", url.ifEmpty { videoInfo?.pageUrl ?: "" }))
        }
    }

    fun showInfo(info: DownloadDatas?) {
        videoInfo = info
        // Opening only when hidden lets repeated calls refresh the contents without showing the
        // dialog again.
        if (!bottomSheetDialog.isShowing) {
            bottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            bottomSheetDialog.show()
        }

        val item = videoInfo
        // Success needs a non-null result flagged isSuccess with at least one option. A null
        // result or zero options shows the error group.
        if (item != null && item.isSuccess && item.downloadOptions.size > 0) {
            downloadOptionsBinding.textViewDuration.text = item.durationStr
            // The duration row is visible if either the number or the text is set. With duration 0
            // and durationStr empty or null, it is hidden.
            downloadOptionsBinding.textViewDuration.visibility = if ((item.duration > 0) || !item.durationStr
                    .isNullOrEmpty()
            )
                View.VISIBLE else View.GONE
            downloadOptionsBinding.groupSuccess.visibility = View.VISIBLE
            downloadOptionsBinding.groupLoading.visibility = View.GONE
            downloadOptionsBinding.groupError.visibility = View.GONE

            Glide.with(activity.applicationContext)
                .load(item.imageUrl)
                .placeholder(R.drawable.ic_thumbnail_placeholder)
                .into(downloadOptionsBinding.imageViewItemImage)

            downloadOptionsBinding.textViewTitle.text = item.title
            // Clearing before adding replaces the previous options rather than appending to them.
            // The full refresh matches the whole list changing.
            adapter?.items?.clear()
            adapter?.items?.addAll(item.downloadOptions)
            adapter?.notifyDataSetChanged()
        } else {
            downloadOptionsBinding.groupSuccess.visibility = View.GONE
            downloadOptionsBinding.groupLoading.visibility = View.GONE
            downloadOptionsBinding.groupError.visibility = View.VISIBLE
        }

        // The ad check runs after both the success and the error branch, so a positive ad level
        // places an ad in either state.
        if (AppConfig.getAdLevel(activity as AppCompatActivity) > 0) {
            AppConfig.showMrecAd(
                activity as AppCompatActivity,
                downloadOptionsBinding.mrecContainer,
                "small"
            )
        }
    }

    /**
     * Only switches the groups; it neither opens nor expands the dialog.
     */
    fun showLoading() {
        downloadOptionsBinding.groupSuccess.visibility = View.GONE
        downloadOptionsBinding.groupError.visibility = View.GONE
        downloadOptionsBinding.groupLoading.visibility = View.VISIBLE
    }

    /**
     * Opens the dialog if needed, then switches to the loading group.
     */
    fun showLoadingSheet() {
        if (!bottomSheetDialog.isShowing) {
            bottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            bottomSheetDialog.show()
        }
        showLoading()
    }

    fun dismiss() {
        bottomSheetDialog.dismiss()
    }

    // Posts each download callback as an event
    class DownloadStatusListener : DownloadListener2 {
        override fun onStatusChanged(
            fileEntity: DownloadEntity,
            downloadStatusEnum: DownloadStatus
        ) {
            EventBus.getDefault().post(EventDownloadStatusChanged(fileEntity, downloadStatusEnum))
        }

        override fun onProgress(fileEntity: DownloadEntity) {
            // The progress is read from the entity when the callback fires and sent alongside the
            // entity itself.
            EventBus.getDefault().post(EventDownloadProgress(fileEntity, fileEntity.progress))
        }

        override fun onStart(fileEntity: DownloadEntity) {
            EventBus.getDefault().post(EventDownloadStart(fileEntity))
        }
    }
}
