/*
 * Binds a list of DownloadOption entries into rows that show a label, a size, an HD badge, a
 * file-type icon and a preview chosen by media category, and sends taps to a
 * DownloadOptionListener. When an item's size is not yet known (zero or less), binding starts a
 * coroutine on the IO dispatcher. It asks MediaUtils for the content length, passing the item's
 * Referer and Cookie headers, stores the result on the item and refreshes that row on the main
 * thread. Taps do nothing until a positive size is known. Every size lookup runs in one shared
 * scope whose children are cancelled when the adapter is detached from its RecyclerView.
 */
package app.adapter

import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.ListItemDownloadOptionBinding
import app.download.DownloadOption
import app.download.FileType
import app.download.MediaCategory
import app.download.utils.DownloadUtils
import app.download.utils.MediaUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import download.video.tiktok.nowatermark.tiktokdownloader.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.logging.ErrorLogger

class DownloadOptionItemAdapter(


    private val activity: AppCompatActivity,
    var items: ArrayList<DownloadOption>,
    private val listener: DownloadOptionListener

) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Shared scope on the IO dispatcher for every size lookup. Its children are cancelled only in
     * onDetachedFromRecyclerView.
     */
    private val coroutineContext = CoroutineScope(Dispatchers.IO)

    private var job: Job? = null

    interface DownloadOptionListener {

        fun onDownloadClick(downloadOption: DownloadOption)

        fun onPreviewClick(downloadOption: DownloadOption)
    }

    inner class DownloadOptionItemHolder(

        val binding: ListItemDownloadOptionBinding

    ) : RecyclerView.ViewHolder(binding.root)

    /**
     * type picks the callback: 0 calls onDownloadClick, 1 to 4 call onPreviewClick, and any other
     * value does nothing.
     */
    private class DownloadOptionClickListener(
        private val downloadOption: DownloadOption,
        private val adapter: DownloadOptionItemAdapter,
        private val position: Int,
        // index of the view the listener is attached to
        private val type: Int = 0

    ) : View.OnClickListener {

        override fun onClick(v: View) {
            // While the size is unknown, for example 0 before the lookup or a non-positive lookup
            // result, taps on all five views are ignored, so neither download nor preview can
            // start yet.
            if (downloadOption.fileSize > 0) {
                when (type) {

                    0 -> adapter.listener.onDownloadClick(downloadOption)

                    1 -> adapter.listener.onPreviewClick(downloadOption)

                    2 -> adapter.listener.onPreviewClick(downloadOption)

                    3 -> adapter.listener.onPreviewClick(downloadOption)

                    4 -> adapter.listener.onPreviewClick(downloadOption)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {


        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        val binding = ListItemDownloadOptionBinding.bind(
            LayoutInflater.from(parent.context).inflate(

                R.layout.list_item_download_option, parent, false
            )
        )

        return DownloadOptionItemHolder(binding)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        val holder = viewHolder as DownloadOptionItemHolder

        val item = items[position]

        holder.binding.textViewDownloadOptionLabel.text = item.label

        holder.binding.textViewDownloadOptionSize.text = item.fileSizeStr

        // Holders are recycled, so the badge, play icons, preview card and tint are reset on every
        // bind. Otherwise a row could keep state from the item it showed before.
        holder.binding.textViewHD.visibility = View.GONE

        holder.binding.textViewDownloadOptionSize.visibility = if (item.fileSize <= 0) View.INVISIBLE else View.VISIBLE

        // The 1080 check runs after this one. A label containing both, such as "720x1080",
        // therefore ends up showing "FULL HD".
        if (item.label.contains("720")) {

            holder.binding.textViewHD.visibility = View.VISIBLE

            holder.binding.textViewHD.text = "HD"
        }

        if (item.label.contains("1080")) {

            holder.binding.textViewHD.visibility = View.VISIBLE

            holder.binding.textViewHD.text = "FULL HD"
        }

        holder.binding.imageViewPlay.visibility = View.GONE

        holder.binding.cardViewPreview.visibility = View.VISIBLE

        holder.binding.imageViewItemPlayIcon.visibility = View.GONE

        holder.binding.imageViewPreview.imageTintList = null

        val image = DownloadUtils.getFileTypeIcon(FileType.finder.findByTypeId(item.fileType.typeId))

        Glide.with(activity.applicationContext)

            .asDrawable().load(image).into(holder.binding.imageViewFileType)

        // Non-image items with a thumbnail URL load that thumbnail. Images skip this step and load
        // their downloadUrl directly below.
        if (!item.imageUrl.isNullOrEmpty() && item.fileType.typeId != MediaCategory.IMAGE.fileType.typeId) {

            try {

                Glide.with(activity.applicationContext).load(item.imageUrl).into(holder.binding.imageViewPreview)

            } catch (e: Exception) {

                ErrorLogger.log(e)
            }
        }

        if (item.fileType.typeId == MediaCategory.IMAGE.fileType.typeId) {

            try {

                Glide.with(activity.applicationContext).load(item.downloadUrl).into(holder.binding.imageViewPreview)

            } catch (e: Exception) {

                ErrorLogger.log(e)
            }

        } else if (item.fileType.typeId == MediaCategory.VIDEO.fileType.typeId) {

            // A video without a thumbnail hides the preview card and shows the standalone play
            // button. A video with a thumbnail keeps the card and overlays the item play icon on
            // it.
            if (item.imageUrl.isNullOrEmpty()) {

                holder.binding.imageViewPlay.visibility = View.VISIBLE

                holder.binding.cardViewPreview.visibility = View.GONE

            } else {

                holder.binding.imageViewItemPlayIcon.visibility = View.VISIBLE
            }

        } else {

            if (item.imageUrl.isNullOrEmpty()) {

                // Any other type without a thumbnail gets a tint resolved from the theme attribute
                // colorOnWhite and a generic preview drawable for its file type.
                holder.binding.imageViewPreview.imageTintList =

                    ColorStateList.valueOf(ContextCompat.getColor(activity, TypedValue().run {

                        activity.theme.resolveAttribute(R.attr.colorOnWhite, this, true)

                        resourceId

                    }))

                val drawableResId = DownloadUtils.getFilePreviewIcon(item.fileType)

                Glide.with(activity.applicationContext)

                    .asDrawable().load(ContextCompat.getDrawable(activity, drawableResId))

                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))

                    .into(holder.binding.imageViewPreview)
            }
        }

        // A new lookup is launched on every bind of an item whose size is still unknown. If a
        // lookup returns zero or less, the size stays unknown, so the next bind of that row tries
        // again.
        if (item.fileSize <= 0) {

            job = coroutineContext.launch {

                try {

                    val fileSize = MediaUtils.getContentLength(item.downloadUrl, item.requestHeaders.optString("Referer", ""), item.requestHeaders.optString("Cookie", ""))

                    // The size is written from the IO thread even when it is not positive.
                    item.fileSize = fileSize

                    if (fileSize > 0) {

                        item.fileSizeStr = MediaUtils.formatFileSize(fileSize)

                        withContext(Dispatchers.Main) {

                            // Skips the refresh if the coroutine was cancelled, for example by a
                            // detach, while the lookup was running.
                            if (isActive) {

                                // Uses the position captured at bind time. The rebind now sees a
                                // positive size, so it shows the size and does not launch another
                                // lookup.
                                notifyItemChanged(position)
                            }

                        }
                    }

                } catch (e: Exception) {

                    ErrorLogger.log(e)
                }

            }
        }

        // Listeners are rebuilt on every bind, so a recycled view always acts on the item it
        // currently shows.
        holder.binding.imageViewDownload.setOnClickListener(DownloadOptionClickListener(item, this, position, 0))

        holder.binding.root.rootView.setOnClickListener(DownloadOptionClickListener(item, this, position, 1))

        holder.binding.imageViewPlay.setOnClickListener(DownloadOptionClickListener(item, this, position, 2))

        holder.binding.imageViewItemPlayIcon.setOnClickListener(DownloadOptionClickListener(item, this, position, 3))

        holder.binding.imageViewPreview.setOnClickListener(DownloadOptionClickListener(item, this, position, 4))
    }

    override fun getItemCount(): Int {

        return items.size
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {

            // Cancels every size job still running, not only the most recently launched one.
            coroutineContext.coroutineContext.cancelChildren()

    }

}
