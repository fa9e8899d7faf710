/*
 * Feeds a RecyclerView with download rows and native ad rows mixed into one list. setNativeAdItems
 * edits the caller's mutable list in place: it strips old ad placeholders, recomputes ad positions
 * into nativeAdInfos, and inserts fresh placeholders. The adapter only sees those edits if the
 * list it was built with is that same list. getItemViewType checks each position against
 * nativeAdInfos, and the create and bind methods use that result to pick NativeAdHolder or
 * DownloadingItemHolder. Download rows show status-dependent progress, buttons and a thumbnail,
 * and pass clicks and popup menu choices to OnItemActionListener.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.adapters

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.ListItemDownloadingBinding
import app.adapter.NativeAdInfo
import app.adapter.ViewType as ItemViewType
import app.config.AppConfig as AdSettings
import app.data.DownloadEntity as FileEntity
import app.download.DownloadStatus
import app.download.FileType
import app.download.utils.DownloadUtils
import app.download.utils.MediaUtils
import app.download.utils.ViewUtils
import com.google.android.material.color.MaterialColors
import java.io.File
import download.video.tiktok.nowatermark.tiktokdownloader.utils.FileNameHelper

/**
 * Rows come from items, and native-ad rows are FileEntity placeholders titled "__nativead__"
 * inside that list; nativeAdInfos records which positions are ads.
 */
class DownloadingItemAdapter(private val activity: AppCompatActivity, private val items: List<FileEntity>, val listener: OnItemActionListener) : RecyclerView.Adapter<BaseItemHolder>(){
    /**
     * Positions here are indices into items after the placeholders are inserted, and they decide
     * which rows are ads. setNativeAdItems clears and rebuilds this list.
     */
    private val nativeAdInfos = ArrayList<NativeAdInfo>()


    /**
     * Appends without checking for duplicates. The stored position is later compared with adapter
     * positions by getItemViewType and getNativeAdInfoByPosition.
     */
    fun addNativeAdInfo(position: Int, adSize: String){
        this.nativeAdInfos.add(NativeAdInfo(position, adSize))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {

        // A row counts as an ad only if its position is recorded in nativeAdInfos; the placeholder
        // title is not checked here. Each call scans all ad infos.
        if (this.nativeAdInfos.map { it.position }.contains(position)) {
            // file is native ad
            return ItemViewType.NATIVE_AD.value
        } else {
            // file is normal file
            return ItemViewType.NORMAL.value
        }
    }

    fun getNativeAdInfoByPosition(position: Int): NativeAdInfo? {
        // Returns the first match, or null when no ad is recorded at that position;
        // onBindViewHolder then falls back to "small".
        return this.nativeAdInfos.filter { it.position == position }.firstOrNull()
    }

    fun getNativeAdInfos(): ArrayList<NativeAdInfo> {
        // Returns the live list rather than a copy, so changes a caller makes here also change
        // which rows are ads.
        return this.nativeAdInfos
    }

    fun setNativeAdItems(_items: ArrayList<FileEntity>) {
        // When either flag is off, _items is left untouched and nativeAdInfos keeps its old
        // contents.
        if (AdSettings.adsEnabled && AdSettings.nativeAdsEnabled) {
            // has native ad. just remove before insert new one.
            val nativeAdsIndexes = ArrayList<Int>()

            for((index, item) in _items.withIndex()) {
                if (item.title == "__nativead__") {
                    nativeAdsIndexes.add(index)
                }
            }

            // Removes from the highest index down so that earlier removals do not shift the
            // indexes still waiting. For example, with placeholders at [3, 7], removing 7 first
            // keeps 3 valid.
            for (x in nativeAdsIndexes.size - 1 downTo 0) {
                _items.removeAt(nativeAdsIndexes[x])
            }

            // This is cleared even if canShowNativeAd then refuses, so in that case no row is
            // treated as an ad.
            nativeAdInfos.clear()
            if (AdSettings.adsEnabled && AdSettings.canShowNativeAd(activity, "small")) {
                // can show native ad.
                for (i in 0 until _items.size) {
                    if (i > 0) {
                        // Slots are counted on the stripped list, and each one is shifted by the
                        // number of ads already recorded. For example, with an interval of 5 and
                        // 12 items, i=5 gives position 5 and i=10 gives position 11, so one ad
                        // lands before original items 5 and 10. nativeAdInterval must be non-zero,
                        // or the modulo throws ArithmeticException.
                        if (i % AdSettings.nativeAdInterval == 0) {
                            this.addNativeAdInfo(i + (1 * nativeAdInfos.size), "small")
                        }
                    }
                }

                // Insertions run in ascending position order, so each position already counts the
                // placeholders inserted before it. The size check holds because i is always below
                // the stripped size.
                for (nativeAdInfo in nativeAdInfos) {
                    if (_items.size > nativeAdInfo.position) {
                        // insert native ad info into items.
                        val nativeAd = FileEntity()

                        // This title is what the next call to setNativeAdItems uses to find and
                        // strip the placeholder; it carries no download data.
                        nativeAd.title = "__nativead__"

                        _items.add(nativeAdInfo.position, nativeAd)
                    }

                }
            }
        }
    }

    override fun onBindViewHolder(holder: BaseItemHolder, position: Int) {
        if (this.getItemViewType(position) == ItemViewType.NATIVE_AD.value) {
            // holder is native ad holder
            val layout_native = holder.itemView as RelativeLayout
            // Empties a recycled ad container so the previous ad's views are gone before
            // showNativeAd fills it again.
            layout_native.removeAllViews()

            val info = getNativeAdInfoByPosition(position)
            var adSize = "small"

            if (info != null) {
                adSize = info.adSize
            }

            AdSettings.showNativeAd(activity, holder.itemView as ViewGroup, adSize)
        } else {
            // Any row that is not an ad is assumed to be a DownloadingItemHolder, matching what
            // onCreateViewHolder builds.
            var holder = holder as DownloadingItemHolder
            holder.bindItem(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder {
        // viewType is the value returned by getItemViewType for the position being created.
        if (viewType == ItemViewType.NATIVE_AD.value) {
            // is native ad item
            val view = ViewUtils.inflateNativeAdView(parent)
            return NativeAdHolder(view)
        } else {
            var binding = ListItemDownloadingBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return DownloadingItemHolder(binding)
        }
    }

    /**
     * Every callback gets the entity and the adapter position that were captured when the row was
     * bound.
     */
    interface OnItemActionListener {
        fun onCopyTitle(file: FileEntity, position: Int)
        fun onImageClick(file: FileEntity, position: Int)
        fun onDownloadAgain(file: FileEntity, position: Int)
        fun onOpenInBrowser(file: FileEntity, position: Int)
        fun onCopyLink(file: FileEntity, position: Int)
        fun onResume(file: FileEntity, position: Int)
        fun onCancel(file: FileEntity, position: Int)
        fun onPause(file: FileEntity, position: Int)
    }

    inner class DownloadingItemHolder(val binding: ListItemDownloadingBinding) : BaseItemHolder(binding.root) {
        /**
         * Holders are recycled, so every status view is first reset to a default and the status
         * branch then turns on only what applies. Without the reset, buttons or labels from a
         * previous row would leak into this one.
         */
        fun bindItem(position: Int) {
            val file = items.get(position)

            binding.textViewTitle.text = file.title
            binding.textViewDuration.text = FileNameHelper.formatDuration(file.duration)
            // Shows "downloaded/total" when the total is known, for example "1.2 MB/5 MB", and
            // otherwise only the downloaded size.
            binding.textViewDownloadedSize.text =  if (file.totalBytes > 0) MediaUtils.formatFileSize(file.downloadedBytes) + "/" + MediaUtils.formatFileSize(file.totalBytes) else MediaUtils.formatFileSize(file.downloadedBytes)

            // A local copy, so a completed download can show 100 without changing the entity.
            var progress = file.progress

            if (file.duration > 0) {
                binding.textViewDuration.visibility = View.VISIBLE
            } else {
                binding.textViewDuration.visibility = View.GONE
            }

            binding.textViewDownloadStatus.visibility = View.GONE
            binding.imageViewPauseDownload.visibility = View.GONE
            binding.imageViewResumeDownload.visibility = View.GONE
            binding.imageViewCancelDownload.visibility = View.VISIBLE
            // The bar spins only while downloading with progress below 1. For example, progress 0
            // gives an indeterminate bar, while progress 1 shows a determinate fill.
            binding.progressBarDownload.isIndeterminate = file.status == DownloadStatus.DOWNLOADING.status && progress < 1

            // Statuses other than these four keep the defaults set above: the cancel button shows
            // and pause and resume stay hidden.
            if (file.status == DownloadStatus.DOWNLOADED.status) {
                progress = 100
                // A completed row shows only the total size, replacing the "downloaded/total"
                // text.
                binding.textViewDownloadedSize.text = MediaUtils.formatFileSize(file.totalBytes)
                binding.progressBarDownload.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.material_color_green_400))
                binding.textViewDownloadStatus.visibility = View.VISIBLE
                binding.textViewDownloadStatus.text = activity.applicationContext.getString(R.string.download_status_completed)
                binding.textViewDownloadStatus.setTextColor(ContextCompat.getColor(activity, R.color.material_color_green_400))
                binding.imageViewCancelDownload.visibility = View.GONE
            } else if (file.status == DownloadStatus.DOWNLOADING.status) {
                binding.progressBarDownload.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.material_color_green_400))
                binding.imageViewPauseDownload.visibility = View.VISIBLE
            } else if (file.status == DownloadStatus.PAUSED.status) {
                binding.progressBarDownload.progressTintList = ColorStateList.valueOf(MaterialColors.getColor(binding.root, R.attr.custom_color_download_in_progress))
                binding.imageViewResumeDownload.visibility = View.VISIBLE
            } else if (file.status == DownloadStatus.FAILED.status) {
                binding.progressBarDownload.progressTintList = ColorStateList.valueOf(MaterialColors.getColor(binding.root, R.attr.custom_color_downloading))
                binding.imageViewResumeDownload.visibility = View.VISIBLE
                binding.textViewDownloadStatus.visibility = View.VISIBLE
                binding.textViewDownloadStatus.text = activity.applicationContext.getString(R.string.download_status_failed)
                binding.textViewDownloadStatus.setTextColor(MaterialColors.getColor(binding.root, R.attr.custom_color_downloading))
            }

            binding.progressBarDownload.progress = progress

            // Clears any tint left from an earlier bind; only the fallback icon branch below
            // applies one again.
            ImageViewCompat.setImageTintList(binding.imageViewItemImage, null)

            // This icon serves as the placeholder for the imageUrl branch and as the image itself
            // in the last branch.
            var mediaIconResId = DownloadUtils.getFileTypeIcon(FileType.finder.findByTypeId(file.fileTypeId))

            // Without a saved thumbnail file the media URL itself is loaded.
            if (file.hasThumbnail) {
                if (file.thumbnailPath.isEmpty()) {
                    Glide.with(activity.applicationContext)
                        .load(file.url)
                        .into(binding.imageViewItemImage)
                } else {
                    Glide.with(activity.applicationContext)
                        .load(File(file.thumbnailPath))
                        .into(binding.imageViewItemImage)
                }
            } else if (file.imageUrl.length > 0) {
                Glide.with(activity.applicationContext)
                    .load(file.imageUrl)
                    .placeholder(mediaIconResId)
                    .into(binding.imageViewItemImage)
            } else {
                ImageViewCompat.setImageTintList(binding.imageViewItemImage, ColorStateList.valueOf(MaterialColors.getColor(binding.root, R.attr.custom_color_download_in_progress)))

                Glide.with(activity.applicationContext)
                    .load(mediaIconResId)
                    .into(binding.imageViewItemImage)
            }

            // Each listener captures file and position at bind time, so a row that moves without
            // being rebound reports its old position.
            binding.imageViewCancelDownload.setOnClickListener { onCancelClick(file, position, it) }
            binding.imageViewPauseDownload.setOnClickListener { onPauseClick(file, position, it) }
            binding.imageViewResumeDownload.setOnClickListener { onResumeClick(file, position, it) }
            binding.imageViewItemImage.setOnClickListener { onImageClick(file, position, it) }
            binding.imageViewPopupMenu.setOnClickListener { onPopupMenuClick(file, position, it) }
        }

        fun showPopupMenu(item: FileEntity, position: Int) {
            val popupMenu = PopupMenu(activity, binding.imageViewPopupMenu)
            popupMenu.menuInflater.inflate(R.menu.popup_menu, popupMenu.menu)

            // These entries are hidden for download rows; copy title, copy link, open in browser
            // and open stay as the menu defines them.
            popupMenu.menu.findItem(R.id.popup_menu_item_quality).setVisible(false)
            popupMenu.menu.findItem(R.id.popup_menu_item_rename).setVisible(false)
            popupMenu.menu.findItem(R.id.popup_menu_item_move).setVisible(false)
            popupMenu.menu.findItem(R.id.popup_menu_item_sync).setVisible(false)
            popupMenu.menu.findItem(R.id.popup_menu_item_details).setVisible(false)
            popupMenu.menu.findItem(R.id.popup_menu_item_share_video).setVisible(false)

            // Download again is hidden while an item is still downloading.
            if (item.status == DownloadStatus.DOWNLOADING.status) {
                popupMenu.menu.findItem(R.id.popup_menu_item_download_again).setVisible(false)
            } else {
                popupMenu.menu.findItem(R.id.popup_menu_item_download_again).setVisible(true)
            }

            // Returns true for the ids handled here and false for any other id, including a null
            // menuItem.
            popupMenu.setOnMenuItemClickListener { menuItem ->
                when (menuItem?.itemId) {
                    R.id.popup_menu_item_copy_title -> {
                        listener.onCopyTitle(item, position)
                        return@setOnMenuItemClickListener true
                    }
                    R.id.popup_menu_item_copy_link -> {
                        listener.onCopyLink(item, position)
                        return@setOnMenuItemClickListener true
                    }
                    R.id.popup_menu_item_open_in_browser -> {
                        listener.onOpenInBrowser(item, position)
                        return@setOnMenuItemClickListener true
                    }
                    R.id.popup_menu_item_download_again -> {
                        listener.onDownloadAgain(item, position)
                        return@setOnMenuItemClickListener true
                    }
                    R.id.popup_menu_item_open -> {
                        // The "open" entry reuses the image-click callback rather than a callback
                        // of its own.
                        listener.onImageClick(item, position)
                        return@setOnMenuItemClickListener true
                    }
                }
                false
            }

            popupMenu.show()
        }

        private fun onPopupMenuClick(file: FileEntity, position: Int, v: View) {
            showPopupMenu(file, position)
        }

        private fun onImageClick(file: FileEntity, position: Int, v: View) {
            listener.onImageClick(file, position)
        }

        private fun onResumeClick(file: FileEntity, position: Int, v: View) {
            listener.onResume(file, position)
        }

        private fun onPauseClick(file: FileEntity, position: Int, v: View) {
            listener.onPause(file, position)
        }

        private fun onCancelClick(file: FileEntity, position: Int, v: View) {
            listener.onCancel(file, position)
        }
    }
}
