/*
 * Shows a list of downloaded files in a RecyclerView and mixes in native ad rows at chosen
 * positions. setNativeAdItems rewrites a caller's list so that it holds placeholder entries, and
 * it records the ad positions in nativeAdInfos. getItemViewType and onBindViewHolder use those
 * positions to choose between an ad row and a file row. DownloadedItemHolder picks a thumbnail
 * source from the storage mode, the private flag and the file type. It sends taps and popup menu
 * choices to an OnItemActionListener.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.adapters

import android.annotation.SuppressLint
import android.net.Uri
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.ListItemDownloadedBinding
import download.video.tiktok.nowatermark.tiktokdownloader.utils.AdSettings
import app.logging.ErrorLogger
import app.download.MediaStoreInfo as MediaEntry
import app.download.MediaCategory as MediaKind
import app.download.FileType as MediaType
import app.data.DownloadEntity as FileEntity
import download.video.tiktok.nowatermark.tiktokdownloader.utils.LinkChecker
import app.adapter.ViewType as ItemViewType
import app.adapter.NativeAdInfo
import download.video.tiktok.nowatermark.tiktokdownloader.utils.CommonUtils
import download.video.tiktok.nowatermark.tiktokdownloader.utils.FileActionUtils
import download.video.tiktok.nowatermark.tiktokdownloader.utils.ImageHelper
import download.video.tiktok.nowatermark.tiktokdownloader.utils.MediaStoreHelper
import download.video.tiktok.nowatermark.tiktokdownloader.utils.inflateView

/**
 * Row data comes from items, which is read by index in bindItem. The listener receives each user
 * action together with the item and its adapter position.
 */
class DownloadedItemAdapter(private val activity: AppCompatActivity, private val items: List<FileEntity>, private val listener: OnItemActionListener) : RecyclerView.Adapter<BaseItemHolder>() {
    /**
     * Holds adapter positions that show an ad, each with an ad size string. It is rebuilt by
     * setNativeAdItems and read on every view-type and bind call.
     */
    val nativeAdInfos: ArrayList<NativeAdInfo> = ArrayList()

    fun addNativeAdInfo(pos: Int, adSize: String) {
        nativeAdInfos.add(NativeAdInfo(pos, adSize))
    }

    /**
     * Ad rows are not counted on top of the items. Each ad position must already hold an entry in
     * items, such as the placeholders that setNativeAdItems inserts into the list it is given.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Scans every recorded ad position on each call. A position in nativeAdInfos gets the ad
        // layout, and any other position gets a file row.
        return if (nativeAdInfos.map { it.position }.contains(position))
            ItemViewType.NATIVE_AD.value
        else
            ItemViewType.NORMAL.value
    }

    /**
     * If a position was recorded twice, only the first entry is returned. Null means the position
     * has no ad.
     */
    fun getNativeAdInfoByPosition(position: Int): NativeAdInfo? {
        val adInfoList = nativeAdInfos.filter { it.position == position }
        return adInfoList.firstOrNull()
    }

    /**
     * Changes _items in place. When ads and native ads are off, the list and nativeAdInfos are
     * left exactly as they were.
     */
    fun setNativeAdItems(_items: ArrayList<FileEntity>, position: Int = -1) {

        // Remove native ad placeholder
        if (AdSettings.isAdsEnabled() && AdSettings.isNativeAdEnabled()) {
            // Collects the indices of earlier placeholders so that a repeated call does not stack
            // ads on old ones.
            val removeItems = ArrayList<Int>()
            for ((i, item) in _items.withIndex()) {
                if (item.title == "__nativead__")
                    removeItems.add(i)
            }

            // Removal runs from the highest index down, so that the indices still waiting in
            // removeItems keep pointing at the same entries.
            for(i in (removeItems.size - 1) downTo 0) {
                val position = removeItems[i]
                _items.removeAt(position)
            }
            nativeAdInfos.clear()
            // If no small native ad is available, nativeAdInfos stays empty after the clear and no
            // placeholders are inserted.
            if (AdSettings.isAdsEnabled() && AdSettings.isNativeAdAvailable(activity, "small")) {
                for ((i, data) in _items.withIndex()) {
                    // Adding nativeAdInfos.size turns a data index into a final list index,
                    // because each earlier ad shifts later rows by one. With interval 3 and 7
                    // items, i=3 gives 3 and i=6 gives 7.
                    if (i > 0 && i % AdSettings.getNativeAdInterval() == 0)
                        addNativeAdInfo(i + nativeAdInfos.size, "small")
                    else if (position == i)
                        addNativeAdInfo(i + nativeAdInfos.size, "small")
                }
            }

            // Insert a placeholder item at every native ad position
            for (adInfo in nativeAdInfos) {
                // A position equal to the list size appends at the end. In the example above,
                // inserting at 3 makes the size 8, so 7 is still a valid index.
                if (_items.size >= adInfo.position) {
                    val nativeAdTitle = FileEntity()
                    nativeAdTitle.title = "__nativead__"
                    _items.add(adInfo.position, nativeAdTitle)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: BaseItemHolder, position: Int) {
        val viewType = getItemViewType(position)
        // A missing entry falls back to the "small" size below.
        val adInfo = this.getNativeAdInfoByPosition(position)

        if (viewType == ItemViewType.NATIVE_AD.value) {
            (holder.itemView as RelativeLayout).removeAllViews()
            // The ad holder's root is treated as a RelativeLayout. It is emptied first, so that a
            // recycled ad row does not keep the previous ad's views.
            AdSettings.showNativeAd(this.activity, adInfo?.adSize ?: "small", holder.itemView as ViewGroup)
        } else
            (holder as DownloadedItemHolder).bindItem(position)


    }

    /**
     * The view type decides the layout. An ad position must receive a NativeAdHolder, because
     * onBindViewHolder casts holders by the same view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder {
        val holder: BaseItemHolder
        if (viewType == ItemViewType.NATIVE_AD.value) {
            val itemView = inflateView(parent, R.layout.layout_native_ad_view, false)
            holder = NativeAdHolder(itemView)
        } else {
            val binding =
                ListItemDownloadedBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            holder = DownloadedItemHolder(binding)
        }
        return holder
    }

    /**
     * Every callback receives the bound item and the position it was bound at.
     */
    interface OnItemActionListener {
        fun onCopyCaption(item: FileEntity, position: Int)
        fun onPlay(item: FileEntity, position: Int)
        fun onDownloadAgain(item: FileEntity, position: Int)
        fun onOpenSourcePage(item: FileEntity, position: Int)
        fun onShareFile(item: FileEntity, position: Int)
        fun onMoveOutOfPrivateFolder(item: FileEntity, position: Int)
        fun onMoveToPrivateFolder(item: FileEntity, position: Int)
        fun onRename(item: FileEntity, position: Int)
        fun onShowInfo(item: FileEntity, position: Int)
        fun onDelete(item: FileEntity, position: Int)
    }


    /**
     * Inner class, so that it can read the adapter's activity, items and listener.
     */
    inner class DownloadedItemHolder(val binding: ListItemDownloadedBinding) :
        BaseItemHolder(binding.root) {
        fun bindItem(position: Int) {
            val item = items[position]
            // The separate play button always starts hidden. Its click listener is still attached
            // below.
            binding.imageViewPlay.visibility = View.INVISIBLE
            binding.textViewTitle.text = item.title
            binding.textViewFileSize.text = CommonUtils.formatFileSize(item.totalBytes)
            binding.textViewDuration.text = CommonUtils.formatDuration(item.duration)
            // The duration shows only for video or audio entries with a positive duration.
            binding.textViewDuration.visibility =
                if (item.fileTypeId in listOf(
                        MediaKind.VIDEO.fileType.typeId,
                        MediaKind.AUDIO.fileType.typeId
                    ) && item.duration > 0
                ) View.VISIBLE else View.GONE
            binding.imageViewPlayIconOverImage.visibility =
                if (item.fileTypeId == MediaKind.VIDEO.fileType.typeId) View.VISIBLE else View.GONE

            // Clears any tint, because the generic-file branch below tints this view and holders
            // are reused for other rows.
            ImageViewCompat.setImageTintList(binding.imageViewItemImage, null)

            // Set file type icon
            val fileTypeIconUri = FileActionUtils.getFileTypeIcon(MediaType.FileTypeFinder().findByTypeId(item.fileTypeId))
            Glide
                .with(activity.applicationContext)
                .asBitmap()
                .load(fileTypeIconUri)
                .into(binding.imageViewFileType)

            // Get Thumbnail
            val thumbSize = Size(
                activity.resources.getDimension(R.dimen.thumbnail_placeholder_width).toInt(),
                activity.resources.getDimension(R.dimen.thumbnail_placeholder_width).toInt()
            )

            // A content URI and its MediaStore entry are looked up only on non-legacy storage, for
            // non-private items with a positive mediaId. Otherwise both stay null.
            var mediaItem: MediaEntry? = null
            var contentFileUri: Uri? = null
            if (!CommonUtils.isLegacyStorage() && item.privateFlag == 0 && item.mediaId > 0L) {
                contentFileUri = MediaStoreHelper.getContentUri(item.fileTypeId, item.mediaId)
                if (contentFileUri != null) {
                    mediaItem = MediaStoreHelper.getMediaEntry(activity.applicationContext, contentFileUri)
                }
            }

            // An expired source link is blanked on the item object itself. Any exception from the
            // check is ignored.
            try {
                if (LinkChecker.isExpired(item.url))
                    item.url = ""
            } catch (e: Exception) {}

            // Starts true when a remote thumbnail URL exists. Branches that load their own
            // thumbnail clear it, and the remote image is then requested last.
            var loadFallbackImage = false
            if (!item.imageUrl.isNullOrEmpty()) {
                loadFallbackImage = true
            }

            if (item.isVideo) {
                // On legacy storage the local file is used only when there is no remote image URL.
                // With a URL, nothing is loaded here and the fallback step loads it.
                if (CommonUtils.isLegacyStorage()) {
                    if (item.imageUrl.isNullOrEmpty()) {
                        try {
                            Glide
                                .with(activity.applicationContext)
                                .asBitmap()
                                .load(item.filePath)
                                .placeholder(R.drawable.thumbnail_placeholder)
                                .into(binding.imageViewItemImage)
                            loadFallbackImage = false
                        } catch (e: Exception) { ErrorLogger.log(e) }
                    }
                } else if (item.privateFlag == 1) {
                    // Private videos load from the file path. If imageUrl is set, the fallback
                    // request below still runs and replaces this one on the same view.
                    Glide
                        .with(activity.applicationContext)
                        .asBitmap()
                        .load(item.filePath)
                        .into(binding.imageViewItemImage)
                } else {
                    // mediaItem is used only to confirm the MediaStore entry exists. The thumbnail
                    // bitmap is produced synchronously by ContentResolver.loadThumbnail before
                    // Glide gets it, and a failure is logged.
                    if (item.imageUrl.isNullOrEmpty() && mediaItem != null) {
                        try {
                            Glide
                                .with(activity.applicationContext)
                                .asBitmap()
                                .load(activity.contentResolver.loadThumbnail(contentFileUri!!, thumbSize, null))
                                .placeholder(R.drawable.thumbnail_placeholder)
                                .into(binding.imageViewItemImage)
                            loadFallbackImage = false
                        } catch (e: Exception) { ErrorLogger.log(e) }
                    }

                }
            } else if (item.isImage) {
                // Images load from the file path on legacy storage or when private, and from the
                // MediaStore URI otherwise. A non-empty imageUrl still overrides them through the
                // fallback step.
                if (CommonUtils.isLegacyStorage()) {
                    Glide
                        .with(activity.applicationContext)
                        .asBitmap()
                        .load(item.filePath)
                        .into(binding.imageViewItemImage)
                } else if (item.privateFlag == 0)
                    Glide.with(activity.applicationContext)
                        .asBitmap()
                        .load(contentFileUri)
                        .into(binding.imageViewItemImage)
                else
                    Glide.with(activity.applicationContext)
                        .asBitmap()
                        .load(item.filePath)
                        .into(binding.imageViewItemImage)
            } else {
                // Other file types show a tinted generic type image, and the remote thumbnail is
                // skipped.
                ImageHelper.setImageTint(binding.imageViewItemImage, ImageHelper.getAttrColor(activity, R.attr.colorOnWhite))
                Glide
                    .with(activity.applicationContext)
                    .asBitmap()
                    .load(FileActionUtils.getFileTypeImage(MediaType.FileTypeFinder().findByTypeId(item.fileTypeId)))
                    .into(binding.imageViewItemImage)
                loadFallbackImage = false
            }

            if (loadFallbackImage) {
                Glide.with(activity.applicationContext)
                    .asBitmap()
                    .load(item.imageUrl)
                    .placeholder(R.drawable.thumbnail_placeholder)
                    .into(binding.imageViewItemImage)
            }

            // The listeners capture this bind's item and position. Rebinding replaces them, so the
            // callbacks follow the latest bind.
            binding.imageViewDelete.setOnClickListener {
                listener.onDelete(item, position)
            }

            binding.imageViewPlay.setOnClickListener {
                listener.onPlay(item, position)
            }

            binding.imageViewItemImage.setOnClickListener {
                listener.onPlay(item, position)
            }

            binding.imageViewPopupMenu.setOnClickListener {
                showPopupMenu(item, position)
            }

            // A click on the view returned by rootView also starts playback.
            binding.root.rootView.setOnClickListener {
                listener.onPlay(item, position)
            }
        }

        @SuppressLint("RestrictedApi")
        fun showPopupMenu(item: FileEntity, position: Int) {
            val popup = PopupMenu(activity, binding.imageViewPopupMenu)
            popup.menuInflater.inflate(R.menu.menu_activity_main_item, popup.menu)
            // The two actions are mutually exclusive by privateFlag. A flag of 0 shows the
            // watermark action, a flag of 1 shows the extract-audio action, and any other value
            // hides both.
            popup.menu.findItem(R.id.action_remove_watermark).isVisible = item.privateFlag == 0
            popup.menu.findItem(R.id.action_extract_audio).isVisible = item.privateFlag == 1
            popup.menu.findItem(R.id.action_more).isVisible = false
            // Each menu id is forwarded to the listener method paired with it on its line. The ids
            // and method names do not match in wording, so go by this mapping.
            popup.setOnMenuItemClickListener { menuItem ->
                when (menuItem?.itemId) {
                    R.id.action_details -> listener.onShowInfo(item, position)
                    R.id.action_save_to_gallery -> listener.onCopyCaption(item, position)
                    R.id.action_rename -> listener.onRename(item, position)
                    R.id.action_extract_audio -> listener.onMoveOutOfPrivateFolder(item, position)
                    R.id.action_remove_watermark -> listener.onMoveToPrivateFolder(item, position)
                    R.id.action_repost -> listener.onDownloadAgain(item, position)
                    R.id.action_share -> listener.onShareFile(item, position)
                    R.id.action_link_to_open_source -> listener.onOpenSourcePage(item, position)
                    R.id.action_delete -> listener.onDelete(item, position)
                    else -> return@setOnMenuItemClickListener false
                }
                return@setOnMenuItemClickListener true
            }
            popup.show()
        }

    }

}
