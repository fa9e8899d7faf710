/*
 * Shows browsing-history rows in a RecyclerView and mixes native ad slots in among them.
 * updateItems removes earlier ad placeholder rows from the list it is given, works out new slot
 * positions into nativeAds, and inserts placeholder rows at those positions. getItemViewType and
 * onBindViewHolder both read nativeAds to tell ad rows from history rows, so slots must be rebuilt
 * before the next bind for rows to line up. A history row's popup menu hands the chosen action to
 * PopupMenuClickListener, which calls back into the HistoryActionListener.
 */
package app.adapter

import app.config.AppConfig
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.data.HistoryItem
import app.databinding.ListItemWebBrowserBinding as CardInfoBinding
import app.download.utils.ViewUtils
import app.ads.AdNetwork
import androidx.viewbinding.ViewBindings
import app.logging.ErrorLogger
import java.net.URL
import java.util.Date

class HistoryAdapter(val fragmentManager: FragmentActivity,
                     val items: List<HistoryItem>,
                     val listener: HistoryActionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Ad slots in adapter positions. Each position is where its placeholder row sits after all
     * earlier placeholders are in place.
     */
    val nativeAds = ArrayList<NativeAdInfo>()
    /**
     * Edits the given list in place. When ads or native ads are off, it returns before touching
     * the list or nativeAds.
     */
    fun updateItems(_items: ArrayList<HistoryItem>, position: Int) {
        if (!AppConfig.adsEnabled || !AppConfig.nativeAdsEnabled) {
            return
        }

        val adIndexes = ArrayList<Int>()
        _items.forEachIndexed { index, tab ->
            if (tab.title == NATIVE_AD_TITLE) {
                adIndexes.add(index)
            }
        }
        // Removes from the highest index down, so each removal leaves the indexes still to be
        // removed unchanged.
        adIndexes.asReversed().forEach {
            _items.removeAt(it)
        }

        nativeAds.clear()

        if (AppConfig.adsEnabled && AppConfig.canShowNativeAd(fragmentManager)) {
            val nativeAdParams = AppConfig.adInstance?.getResult(AdNetwork.ADMOB)
            if (nativeAdParams != null) {

                (0 until _items.size).forEach ads@ { index ->
                    if (index > 0 && index % AppConfig.nativeAdInterval == 0) {
                        nativeAds.add(NativeAdInfo(index + nativeAds.size))
                        return@ads
                    }

                    if (position == index) {
                        nativeAds.add(NativeAdInfo(index + nativeAds.size))
                        return@ads
                    }
                }
            }

            // Slots are inserted in ascending order, which keeps the planned positions valid. For
            // the example, size 12 grows to 13, then 14, then 15. A slot equal to the size
            // appends, and a slot beyond it is skipped.
            nativeAds.forEach { info ->
                if (_items.size >= info.position) {
                    _items.add(info.position, HistoryItem(0L, NATIVE_AD_TITLE, "", "", 0, Date()))
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // A row is an ad only if its position is a recorded slot, whatever item the list holds
        // there.
        val hasAd = nativeAds.map {
            it.position
        }.contains(position)
        return if (hasAd) ViewType.NATIVE_AD.value else ViewType.NORMAL.value
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as BaseViewHolder
        if (getItemViewType(position) == ViewType.NATIVE_AD.value) {
            (viewHolder.itemView as RelativeLayout).removeAllViews()
            val layout = viewHolder.itemView as ViewGroup
            val info = nativeAds.filter {
                it.position == position
            }.firstOrNull()
            AppConfig.showNativeAd(fragmentManager, layout, info?.adSize ?: "small")
            return
        }

        val item = items[position]

        val historyViewHolder = viewHolder as HistoryViewHolder
        historyViewHolder.binding.titleView.text = item.title
        historyViewHolder.binding.subtitleView.text = item.url

        var applicationName = ""
        try {
            val host = URL(item.url).host
            applicationName = "https://www.google.com/s2/favicons?domain=${host.replace("www.", "")}"
        } catch (e: Exception) {
            ErrorLogger.instance.log(e)
        }

        Glide.with(fragmentManager.applicationContext)
            .load(applicationName)
            .placeholder(R.drawable.ic_browser)
            .into(historyViewHolder.binding.iconView)

        // Listeners are set on every bind, so a recycled row acts on its current item rather than
        // on the one it first showed.
        historyViewHolder.binding.rootLayout.setOnClickListener {
            listener.openInBrowser(item)
        }

        // Builds a new menu on each tap. The item and position are captured for the
        // PopupMenuClickListener.
        historyViewHolder.binding.badgeView.setOnClickListener { view ->
            val popupMenu = PopupMenu(historyViewHolder.itemView.context, historyViewHolder.binding.badgeView)
            popupMenu.menuInflater.inflate(R.menu.history_navigation, popupMenu.menu)
            popupMenu.setOnMenuItemClickListener(PopupMenuClickListener(this, item, position))
            popupMenu.show()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType != ViewType.NATIVE_AD.value) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_web_browser_history, parent, false)
            // Tracks the view that is looked up next, for the error message below.
            var missingId = R.id.imageViewIcon
            // Lookups run in a fixed order, and the first missing view ends the chain. The throw
            // below then names the ID recorded last.
            val iconView: AppCompatImageView? = ViewBindings.findChildViewById(view, R.id.imageViewIcon)
            if (iconView != null) {
                missingId = R.id.imageViewPopupMenu
                val badgeView: AppCompatImageView? = ViewBindings.findChildViewById(view, R.id.imageViewPopupMenu)
                if (badgeView != null) {
                    missingId = R.id.textViewTitle
                    val titleView: AppCompatTextView? = ViewBindings.findChildViewById(view, R.id.textViewTitle)
                    if (titleView != null) {
                        missingId = R.id.textViewUrl
                        val subtitleView: AppCompatTextView? = ViewBindings.findChildViewById(view, R.id.textViewUrl)
                        if (subtitleView != null) {
                            // The inflated root must be a ConstraintLayout, or this cast throws.
                            val binding = CardInfoBinding(view as ConstraintLayout, iconView, badgeView, titleView, subtitleView, 1)
                            return HistoryViewHolder(binding)
                        }
                    }
                }
            }
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
        } else {
            val layout = ViewUtils.inflateNativeAdView(parent)
            NativeAdViewHolder(layout)
        }
    }

    /**
     * Counts the constructor's list. Placeholder rows from updateItems are included only when that
     * call edited this same list object.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    inner class HistoryViewHolder(val binding: CardInfoBinding) : BaseViewHolder(binding.rootLayout)
    /**
     * Receives row actions. openInBrowser comes from a row tap or the menu; the other three come
     * only from the menu.
     */
    interface HistoryActionListener {
        fun openInBrowser(item: HistoryItem)
        fun delete(item: HistoryItem)
        fun copyLink(item: HistoryItem)
        fun share(item: HistoryItem)
    }

    companion object {
        /**
         * Title that marks placeholder rows so the next updateItems call can find and remove them.
         */
        private const val NATIVE_AD_TITLE = "__nativead__"
    }
}
