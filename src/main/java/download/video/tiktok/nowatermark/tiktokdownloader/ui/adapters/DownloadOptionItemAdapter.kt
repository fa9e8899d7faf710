/*
 * Binds each DownloadItem to a list row and sends row taps to OptionListener. Each row shows the
 * item's label, size, a quality badge and a preview chosen by media type. When an item's size is
 * not yet known, binding starts a size fetch on the IO scope. A successful fetch writes the size
 * and its text back into the item and calls notifyItemChanged, so the next bind shows it.
 * Detaching the adapter from its RecyclerView cancels every fetch still running.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.ListItemDownloadOptionBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import p8.DownloadItem
import p8.MediaKind
import p8.MediaType
import x8.FileActionUtils
import x8.FileNameHelper
import x8.ImageHelper
import yb.ErrorLogger

/**
 * The size fetch mutates the DownloadItem objects in items directly, so a list shared with the
 * caller sees the updated size and sizeText.
 */
class DownloadOptionItemAdapter(
    private val activity: AppCompatActivity,

    var items: ArrayList<DownloadItem>,
    private val listener: OptionListener
):RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    /**
     * Play taps reach onPlayClick only for video items; onDownloadClick is sent for any media
     * type.
     */
    interface OptionListener{
        fun onPlayClick(item: DownloadItem, position: Int)
        fun onDownloadClick(item: DownloadItem, position: Int)
    }
    private val ioScope = CoroutineScope(Dispatchers.IO)
    private var jobForIoScope: Job?=null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding= ListItemDownloadOptionBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false,
        )
        return DownloadOptionItemHolder(binding)
    }
    override fun getItemCount(): Int {
        return items.size
    }
    /**
     * The cast holds because onCreateViewHolder creates only DownloadOptionItemHolder, whatever
     * viewType is.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as DownloadOptionItemHolder).bind(position)
    }
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Cancels every size fetch still running, not only the most recent one in jobForIoScope.
        ioScope.coroutineContext.cancelChildren()
    }
    inner class DownloadOptionItemHolder(val binding: ListItemDownloadOptionBinding):
        RecyclerView.ViewHolder(binding.root){
        fun bind(position: Int){
            val item=items[position]
            binding.textViewDownloadOptionLabel.text=item.label
            binding.textViewDownloadOptionSize.text=item.sizeText
            // Holders are reused, so the badge, play icons, preview card and tint are reset before
            // each bind sets them again.
            binding.textViewHD.isVisible=false
            // isInvisible keeps the view's space in the layout, so the row does not shift when the
            // fetched size arrives.
            binding.textViewDownloadOptionSize.isInvisible= item.size<=0
            if(item.label.contains("720")){
                binding.textViewHD.isVisible=true
                binding.textViewHD.text="HD"
            }
            // This check runs after the 720 check, so a label containing both numbers ends up with
            // FULL HD; "720p" gives HD and "480p" gives no badge.
            if(item.label.contains("1080")){
                binding.textViewHD.isVisible=true
                binding.textViewHD.text="FULL HD"
            }
            binding.imageViewPlay.isVisible=false
            binding.cardViewPreview.isVisible=true
            binding.imageViewItemPlayIcon.isVisible=false
            ImageViewCompat.setImageTintList(binding.imageViewPreview,null)
            val filePHD= FileActionUtils.getFileIcon(MediaType.fromCode(item.mediaType.code))
            Glide.with(activity.applicationContext).k().load(filePHD).into(binding.imageViewFileType)
            val previewUrl = item.previewUrl
            // Images skip previewUrl here because the branch below loads their full url into the
            // same view.
            if (!previewUrl.isNullOrEmpty() && item.mediaType.code != MediaKind.IMAGE.toMediaType().code) {
                try {
                    Glide.with(activity.applicationContext)
                        .load(previewUrl)
                        .into(binding.imageViewPreview)
                }catch (e:Exception){
                    ErrorLogger.d(e)
                }
            }
            if (item.mediaType.code == MediaKind.IMAGE.toMediaType().code) {
                try {
                    Glide.with(activity.applicationContext)
                       .load(item.url)
                        .into(binding.imageViewPreview)
                }catch (e:Exception){
                    ErrorLogger.d(e)
                }
            } else if (item.mediaType.code == MediaKind.VIDEO.toMediaType().code) {
                // A video without a preview hides the preview card and shows the standalone play
                // icon; with a preview, only the overlay play icon is shown.
                if (previewUrl.isNullOrEmpty()) {
                    binding.imageViewPlay.isVisible=true
                    binding.cardViewPreview.isVisible=false
                } else {
                    binding.imageViewItemPlayIcon.isVisible = true
                }
            } else {
                // Media that is neither image nor video and has no preview gets a tinted
                // background and a placeholder drawable chosen from its media type.
                if (previewUrl.isNullOrEmpty()) {
                    ImageHelper.setBackgroundTint(
                        binding.imageViewPreview,
                        ImageHelper.getColor(
                            activity,
                            R.attr.color_image_preview_background
                        )
                    )
                    val placeholder =
                        FileActionUtils.getPlaceholderIcon(item.mediaType)
                    val placeholderDrawable: Drawable? =
                        ContextCompat.getDrawable(activity, placeholder)
                    Glide.with(activity.applicationContext)
                        .load(placeholderDrawable)
                        .into(binding.imageViewPreview)
                }
            }
            // A fetch is launched on every bind while the size is zero or negative. If the fetch
            // returns zero or less, sizeText is left as it was and no refresh happens, so the next
            // bind tries again.
            if(item.size<=0){
                jobForIoScope=ioScope.launch {
                    try {
                        // Missing Referer or Cookie headers are passed on as empty strings.
                        item.size=FileNameHelper.fetchSize(
                            item.url,
                            item.headers.optString( "Referer",""),
                            item.headers.optString( "Cookie",""),
                        )
                        if(item.size>0 ){
                            item.sizeText= FileNameHelper.formatSize(item.size)
                            withContext(Dispatchers.Main){
                                // Skips the refresh once the coroutine has been cancelled, for
                                // example after onDetachedFromRecyclerView. The position refreshed
                                // is the one captured at bind time.
                                if (isActive){
                                    notifyItemChanged(position)
                                }
                            }

                        }
                    }catch (e:Exception){
                        ErrorLogger.d(e)
                    }
                }
            }

            binding.imageViewDownload.setOnClickListener {
                listener.onDownloadClick(item,position)
            }

            binding.root.rootView.setOnClickListener {
                listener.onDownloadClick(item, position)
            }

            binding.imageViewPlay.setOnClickListener {
                if (item.mediaType.code == MediaKind.VIDEO.toMediaType().code) {
                    listener.onPlayClick(item, position)
                }
            }

            binding.imageViewItemPlayIcon.setOnClickListener {
                if (item.mediaType.code == MediaKind.VIDEO.toMediaType().code) {
                    listener.onPlayClick(item, position)
                }
            }

            // A tap on the preview plays a video and starts a download for any other media type.
            binding.imageViewPreview.setOnClickListener {
                if (item.mediaType.code == MediaKind.VIDEO.toMediaType().code) {
                    listener.onPlayClick(item, position)
                } else {
                    listener.onDownloadClick(item, position)
                }
            }

        }
    }
}
