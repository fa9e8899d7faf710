/*
 * Feeds a RecyclerView with download entries and interleaves native ad rows among them.
 * getItemViewType checks the positions recorded in nativeAdIndexes, and onCreateViewHolder and
 * onBindViewHolder then either fill an ad container through AppConfig or bind a download card
 * through VideoViewHolder. insertNativeAds strips earlier placeholder entries from a list,
 * recomputes the ad positions and inserts new placeholder entities so that list indexes match
 * adapter positions. Card taps go to click listeners that carry the adapter, the item and its
 * position.
 */
package app.adapter

import android.net.Uri
import android.os.Build
import android.content.res.ColorStateList
import android.util.Size
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.RelativeLayout
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.config.AppConfig
import app.ads.AdNetwork
import app.databinding.CardLayoutBinding
import app.data.DownloadEntity
import app.download.FileType
import app.download.MediaCategory
import app.download.MediaStoreInfo
import app.download.utils.DownloadUtils as FileTypeIcons
import app.download.utils.MediaUtils
import app.download.utils.ViewUtils
import app.logging.ErrorLogger
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.utils.FileNameHelper
import java.util.Arrays

/**
 * items is indexed directly by adapter position, so ad placeholder entries take up real slots in
 * it and are counted by getItemCount.
 */
class DownloadListAdapter(val activity: AppCompatActivity, val items: MutableList<DownloadEntity>, val listener: ItemActionListener) : RecyclerView.Adapter<BaseViewHolder>() {
	interface ItemActionListener {
		fun onItemClick(item: DownloadEntity)
		fun onRename(item: DownloadEntity, position: Int)
		fun onDelete(item: DownloadEntity)
		fun onMoveToPrivate(item: DownloadEntity)
		fun onUnlockFile(item: DownloadEntity)
		fun onShowInfo(item: DownloadEntity)
		fun onShare(item: DownloadEntity)
		fun onOpenInTwitter(item: DownloadEntity)
		fun onRedownload(item: DownloadEntity)
		fun onCopyText(item: DownloadEntity)
	}

	/**
	 * Holds ad row positions in adapter coordinates; insertNativeAds rebuilds it, and
	 * getItemViewType scans it for every position it is asked about.
	 */
	val nativeAdIndexes = ArrayList<NativeAdInfo>()
	override fun getItemViewType(position: Int): Int {
		// A new list is built on every call, so each lookup costs one pass over the recorded ads.
		val indexes = nativeAdIndexes.map { k -> k.position }
		val nativeAdIndex = indexes.contains(position)
		return if (nativeAdIndex) ViewType.NATIVE_AD.getValue() else ViewType.NORMAL.getValue()
	}

	override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
		val viewType = getItemViewType(position)
		if (viewType == ViewType.NATIVE_AD.getValue()) {
			// The cast assumes the ad layout from ViewUtils has a RelativeLayout root; clearing it
			// drops the ad left over from a recycled row.
			val container = (holder.itemView as RelativeLayout)
			container.removeAllViews()
			val nativeAdEntry = nativeAdIndexes.filter { info: NativeAdInfo -> info.position == position }.firstOrNull()
			// Falls back to "small" when no recorded entry matches this position.
			AppConfig.showNativeAd(activity, (holder.itemView as ViewGroup), nativeAdEntry?.adSize ?: "small")
		} else {
			val videoViewHolder = holder as VideoViewHolder
			videoViewHolder.bind(position)
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
		if (viewType == ViewType.NATIVE_AD.getValue()) {
			val layout = ViewUtils.inflateNativeAdView(parent)
			return NativeAdViewHolder(layout)
		} else {
			val layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_downloaded, parent, false)
			return VideoViewHolder(CardLayoutBinding.bind(layout))
		}
	}

	fun insertNativeAds(entries: ArrayList<DownloadEntity>, itemPosition: Int) {
		// Returning here leaves both the list and nativeAdIndexes untouched, so any earlier
		// placeholders stay in place.
		if (!AppConfig.adsEnabled || !AppConfig.nativeAdsEnabled) return

		//remove previous native ads
		val nativeAdsIndexes = ArrayList<Int>()
		// Placeholders are recognised only by the reserved title "__nativead__".
		for ((i, entry) in entries.withIndex()) {
			if (entry.title == "__nativead__") nativeAdsIndexes.add(i)
		}
		// Removes from the highest index down: with placeholders at 3 and 7, removing 3 first
		// would shift 7 to 6 and delete the wrong entry.
		for (x in nativeAdsIndexes.size - 1 downTo 0) {
			entries.removeAt(nativeAdsIndexes[x])
		}

		//reinsert native ads
		nativeAdIndexes.clear()
		if (AppConfig.adsEnabled && AppConfig.isNativeAdAllowed(activity)) {
			val adResult = AppConfig.adInstance?.getAdResult(AdNetwork.ADMOB)
			if (adResult != null) {
				for (i in entries.indices) {
					// Adding the count of ads already recorded turns an index in the ad-free list
					// into an index after insertion; with an interval of 5 and 12 entries, ads
					// land at 5 and 11. itemPosition also gets an ad, including position 0.
					if (i > 0 && i % AppConfig.nativeAdInterval == 0) nativeAdIndexes.add(NativeAdInfo(i + nativeAdIndexes.size)) else if (itemPosition == i) nativeAdIndexes.add(NativeAdInfo(i + nativeAdIndexes.size))
				}
			}
			for (entry in nativeAdIndexes) {
				// Positions are inserted in ascending order, each already allowing for earlier
				// insertions; a position equal to the size appends at the end.
				if (entries.size >= entry.position) {
					val entity = DownloadEntity()
					entity.title = "__nativead__"
					entries.add(entry.position, entity)
				}
			}
		}
	}

	override fun getItemCount(): Int {
		return items.size
	}

	inner class VideoViewHolder(val binding: CardLayoutBinding) : BaseViewHolder(binding.rootLayout) {
		val adapter: DownloadListAdapter get() = this@DownloadListAdapter
		fun bind(position: Int) {
			val item = items[position]
			binding.logoView.setVisibility(View.INVISIBLE)
			binding.dateView.setText(item.title)
			binding.subtitleView.setText(MediaUtils.formatFileSize(item.fileSize))
			binding.titleView.setText(FileNameHelper.formatDuration(item.duration))
			val videoTypes = Arrays.asList(MediaCategory.VIDEO.getFileType().typeId, MediaCategory.AUDIO.getFileType().typeId)
			binding.titleView.setVisibility(if (videoTypes.contains(item.mediaType) && item.duration > 0) View.VISIBLE else View.GONE)
			binding.shareView.setVisibility(if (item.mediaType == MediaCategory.VIDEO.getFileType().typeId) View.VISIBLE else View.GONE)
			// Clears any tint left from a recycled row that showed the tinted preview icon below.
			binding.arrowView.setImageTintList(null)
			val fileTypeIcon = FileTypeIcons.getFileTypeIcon(FileType.findByTypeId(item.mediaType))
			Glide
					.with(activity.getApplicationContext())
					.asBitmap()
					.load(fileTypeIcon)
					.into(binding.badgeView)
			// Builds a square request size from one dimension for the MediaStore thumbnail call.
			val thumbnailSize = Size(activity.getResources().getDimension(R.dimen.thumbnailSize96).toInt(), activity.getResources().getDimension(R.dimen.thumbnailSize96).toInt())
			var mediaUri: Uri? = null
			var mediaStoreInfo: MediaStoreInfo? = null
			// mediaUri is resolved only on non-legacy storage with sourceType 0 and a positive
			// mediaId; otherwise it stays null, and the local-file branch for sourceType 0 then
			// loads null.
			if (!FileNameHelper.isLegacyStorage() && item.sourceType == 0 && item.mediaId > 0) {
				mediaUri = MediaUtils.getMediaUriWithId(item.mediaType, item.mediaId)
				mediaStoreInfo = if (mediaUri == null) null else MediaUtils.queryMediaInfo(activity.getApplicationContext(), mediaUri)
			}
			try {
				val url = item.url
				// Matching web URLs have their stored thumbnailUrl cleared on the item itself,
				// which pushes them onto the local thumbnail paths below; any parsing exception is
				// ignored.
				if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) if (url.contains("tiktok.com")) item.thumbnailUrl = ""
			} catch (ex: Exception) {
			}
			// Stays true only when a thumbnail is needed and no local source was loaded, in which
			// case the remote thumbnailUrl is loaded at the end.
			var loadThumbnailUrl = true
			if (item.needsThumbnail()) {
				// ContentResolver.loadThumbnail exists only from API 29, so older versions hand
				// the file path straight to Glide.
				if (Build.VERSION.SDK_INT < 29) {
					if (item.thumbnailUrl.isNullOrEmpty()) {
						try {
							Glide
									.with(activity.getApplicationContext())
									.asBitmap()
									.load(item.filePath)
									.placeholder(R.drawable.ic_thumbnail_placeholder)
									.into(binding.arrowView)
							loadThumbnailUrl = false
						} catch (ex: Exception) {
							ErrorLogger.logError(ex)
						}
					}
				} else if (item.thumbnailUrl.isNullOrEmpty() && mediaStoreInfo != null) {
					try {
						// loadThumbnail runs synchronously during binding and throws if the media
						// is missing; the catch keeps loadThumbnailUrl true so the URL is tried
						// instead.
						Glide
								.with(activity.getApplicationContext())
								.asBitmap()
								.load(activity.getContentResolver().loadThumbnail(mediaUri!!, thumbnailSize, null))
								.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
								.placeholder(R.drawable.ic_thumbnail_placeholder)
								.into(binding.arrowView)
						loadThumbnailUrl = false
					} catch (exx: Exception) {
						ErrorLogger.logError(exx)
					}
				}
			} else {
				if (item.isLocalFile()) {
					if (Build.VERSION.SDK_INT < 29) {
						Glide
								.with(activity.getApplicationContext())
								.asBitmap()
								.load(item.filePath)
								.into(binding.arrowView)
					} else {
						if (item.sourceType == 0) {
							Glide
									.with(activity.getApplicationContext())
									.asBitmap()
									.load(mediaUri)
									.into(binding.arrowView)
						} else {
							Glide
									.with(activity.getApplicationContext())
									.asBitmap()
									.load(item.filePath)
									.into(binding.arrowView)
						}
					}
				} else {
					// Resolves the theme attribute to a colour resource so that the generic
					// preview icon is tinted to match the theme.
					val value = TypedValue()
					activity.getTheme().resolveAttribute(R.attr.colorOnWhite, value, true)
					@ColorRes val color = value.resourceId
					binding.arrowView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(activity, color)))
					Glide
							.with(activity.getApplicationContext())
							.asBitmap()
							.load(FileTypeIcons.getFilePreviewIcon(FileType.findByTypeId(item.mediaType)))
							.into(binding.arrowView)
				}
				// Every branch without a thumbnail requirement skips the remote URL load.
				loadThumbnailUrl = false
			}
			if (loadThumbnailUrl) {
				Glide
						.with(activity.getApplicationContext())
						.asBitmap()
						.load(item.thumbnailUrl)
						.placeholder(R.drawable.ic_thumbnail_placeholder)
						.into(binding.arrowView)
			}
			// The integer codes 0 to 3 tell ItemClickListener which view in the card was tapped.
			binding.thumbnailView.setOnClickListener(ItemClickListener(this@DownloadListAdapter, item, position, 0))
			binding.logoView.setOnClickListener(ItemClickListener(this@DownloadListAdapter, item, position, 1))
			binding.arrowView.setOnClickListener(ItemClickListener(this@DownloadListAdapter, item, position, 2))
			(binding.separator as AppCompatImageView).setOnClickListener(ClickListener(this, item, position, 1))
			binding.rootLayout.getRootView().setOnClickListener(ItemClickListener(this@DownloadListAdapter, item, position, 3))
		}
	}
}
