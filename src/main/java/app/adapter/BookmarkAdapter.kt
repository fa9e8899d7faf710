/*
 * Shows a list of bookmarks with native ad rows mixed in at chosen adapter positions.
 * getItemViewType marks a row as an ad when its position appears in nativeAds, and getItemCount
 * and onBindViewHolder treat ads and bookmarks as one index space. A bookmark row binds its title,
 * its URL and a favicon from Google's favicon service, and gets click handlers. Popup menu actions
 * reach BookmarkClickListener through BookmarkMenuListener.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.net.URL
import download.video.tiktok.nowatermark.tiktokdownloader.R
import app.config.AppConfig
import download.video.tiktok.nowatermark.tiktokdownloader.data.BookmarkItem
import app.databinding.ListItemWebBrowserBinding as CardInfoBinding
import app.download.utils.ViewUtils
import androidx.viewbinding.ViewBindings
import app.logging.ErrorLogger

class BookmarkAdapter(
    val fragmentManager: FragmentActivity,
    val items: List<BookmarkItem>,
    val listener: BookmarkClickListener
) : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * Ad rows keyed by adapter position and size; a position listed twice is still one row, and
     * the first entry's size is used.
     */
    val nativeAds = ArrayList<NativeAdInfo>()

    /**
     * Callbacks for the bookmark popup menu actions, called by BookmarkMenuListener with the
     * bookmark the menu was opened for.
     */
    interface BookmarkClickListener {
        fun onOpenInBrowser(item: BookmarkItem)
        fun onEdit(item: BookmarkItem)
        fun onDelete(item: BookmarkItem)
        fun onShare(item: BookmarkItem)
        fun onCopyLink(item: BookmarkItem)
    }

    override fun getItemViewType(position: Int): Int {
        // Check if this position is a native ad placeholder
        val nativeAdPositions = nativeAds.map { it.position }

        // Any position not listed in nativeAds is a bookmark row, so an empty list makes every row
        // NORMAL.
        return if (position in nativeAdPositions) {
            ViewType.NATIVE_AD.value
        } else {
            ViewType.NORMAL.value
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        if (viewType == ViewType.NATIVE_AD.value) {
            // The inflated ad view must be a RelativeLayout, because onBindViewHolder casts the ad
            // holder's itemView to one.
            val view = ViewUtils.inflateNativeAdView(parent)
            return NativeAdViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_web_browser_bookmark, parent, false)
            // Holds the ID reported when a required child view is missing
            var missingId = R.id.imageViewIcon
            // Each step sets missingId to the next view before looking it up, so the exception
            // below names the first child the layout lacks.
            val imageViewIcon = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.imageViewIcon)
            if (imageViewIcon != null) {
                missingId = R.id.imageViewPopupMenu
                val imageViewPopupMenu =
                    ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.imageViewPopupMenu)
                if (imageViewPopupMenu != null) {
                    missingId = R.id.textViewTitle
                    val textViewTitle = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.textViewTitle)
                    if (textViewTitle != null) {
                        missingId = R.id.textViewUrl
                        val textViewUrl = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.textViewUrl)
                        if (textViewUrl != null) {
                            // The root is cast to ConstraintLayout, so a layout with any other
                            // root type fails here with ClassCastException.
                            return BookmarkViewHolder(
                                CardInfoBinding(
                                    view as ConstraintLayout,
                                    imageViewIcon,
                                    imageViewPopupMenu,
                                    textViewTitle,
                                    textViewUrl,
                                    0
                                ), this
                            )
                        }
                    }
                }
            }
            // Reached only when a lookup returned null; getResourceName turns the stored ID into a
            // readable resource name for the message.
            throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(missingId)
            )
        }
    }

    /**
     * Ads that would sit past the end are left out of the count. With 3 bookmarks and ads at 0, 2
     * and 10, the sorted list keeps 0 (0 <= 3) and 2 (2 <= 4) but not 10 (10 <= 5 fails), giving 3
     * + 2 = 5 rows: ad, bookmark 0, ad, bookmark 1, bookmark 2.
     */
    override fun getItemCount(): Int {
        // An ad row counts once it has no more than items.size bookmarks before it.
        return items.size + nativeAds.map { it.position }.distinct().sorted()
            .filterIndexed { index, adPosition -> adPosition <= items.size + index }.size
    }

    /**
     * Ad slots and items share one index space. A bookmark row's item index is its position less
     * the ad rows before it, so every item is bound.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (getItemViewType(position) == ViewType.NATIVE_AD.value) {
            val relativeLayout = holder.itemView as RelativeLayout
            // Holders are recycled, so the earlier ad is removed before AppConfig.showNativeAd
            // fills the container again.
            relativeLayout.removeAllViews()

            val adSize = nativeAds
                .filter { it.position == position }
                .firstOrNull()?.adSize ?: "small"

            AppConfig.showNativeAd(fragmentManager, holder.itemView as ViewGroup, adSize = adSize)
        } else {
            holder as BookmarkViewHolder
            // Example: with ads at 0 and 2, position 3 has two ad positions below it and binds
            // items[1].
            val item = items[position - nativeAds.map { it.position }.distinct().count { it < position }]

            holder.binding.titleView.text = item.title
            holder.binding.subtitleView.text = item.url

            var favIconUrl = ""
            // A malformed URL is logged instead of thrown, so the row still binds.
            try {
                val url = URL(item.url)
                val host = url.host
                favIconUrl =
                    "https://www.google.com/s2/favicons?domain=" + host.replace("www.", "")
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }

            // Glide is given the application context, so the request is not tied to the activity's
            // lifecycle; ic_browser shows until the icon loads.
            Glide.with(holder.adapter.fragmentManager.applicationContext).load(favIconUrl)
                .placeholder(R.drawable.ic_browser).into(holder.binding.iconView)

            // The row and badgeView get separate ClickListener instances, built from the adapter
            // and from the holder, each with the item and its position.
            holder.binding.rootLayout.setOnClickListener(
                ClickListener(this, item, position, 7)
            )

            holder.binding.badgeView.setOnClickListener(
                ClickListener(holder, item, position, 8)
            )

        }
    }

    /**
     * Keeps the binding for direct view access on rebind and the owning adapter, whose
     * fragmentManager supplies the Glide context.
     */
    class BookmarkViewHolder : BaseViewHolder {
        val binding: CardInfoBinding
        val adapter: BookmarkAdapter

        companion object {
            const val typeCode = 0
        }

        constructor(binding: CardInfoBinding, adapter: BookmarkAdapter) : super(binding.rootLayout) {
            this.binding = binding
            this.adapter = adapter
        }
    }

}
