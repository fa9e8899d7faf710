/*
 * Shows the stored browser bookmarks in a vertical list. onCreate gets the database and its
 * bookmark DAO, and onCreateView inflates the layout and builds the binding by hand. onViewCreated
 * then attaches a BookmarkAdapter to the shared bookmarkItems list and refills that list from the
 * DAO in an IO coroutine. The list is changed only on the main thread, and the single coroutine
 * scope lives until onDestroy cancels it.
 */
package app.browser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.adapter.BookmarkAdapter
import app.databinding.FragmentWebBrowserListBinding as RecyclerLayoutBinding
import app.config.AppConfig
import download.video.tiktok.nowatermark.tiktokdownloader.data.BrowserBookmarkDao
import download.video.tiktok.nowatermark.tiktokdownloader.data.BookmarkItem
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.data.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebBrowserBookmarkFragment : Fragment() {
    lateinit var binding: RecyclerLayoutBinding
    lateinit var db: AppDatabase
    lateinit var browserBookmarkDao: BrowserBookmarkDao
    /**
     * This scope runs on the IO dispatcher and is not tied to the view lifecycle, so a read
     * started in one onViewCreated call can finish after that view is gone. Only onDestroy stops
     * it.
     */
    val scope = CoroutineScope(Dispatchers.IO)
    /**
     * This list lives as long as the fragment instance, so it still holds the last loaded rows
     * when the view is rebuilt. The code here refills it in place and never replaces it.
     */
    val bookmarkItems = ArrayList<BookmarkItem>()

    var bookmarkAdapter: BookmarkAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)

        // requireContext does not throw here because onCreate runs after the fragment is attached.
        db = AppDatabase.getInstance(requireContext())
        browserBookmarkDao = db.browserBookmarkDao()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Database work still running would otherwise outlive the fragment.
        scope.cancel()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = layoutInflater.inflate(
            R.layout.fragment_web_browser_bookmark,
            null, false
        )
        // i records which ID was checked last, so the exception below names the missing view. That
        // is bannerContainer if the first lookup fails, otherwise recyclerViewItems.
        var i = R.id.bannerContainer
        if (ViewBindings.findChildViewById<RelativeLayout>(view, R.id.bannerContainer) != null) {
            i = R.id.recyclerViewItems
            val view3 = ViewBindings.findChildViewById<RecyclerView>(view, R.id.recyclerViewItems)
            if (view3 != null) {
                // The cast throws ClassCastException if the layout root is not a ConstraintLayout.
                // The banner container is only checked for presence and is not passed into the
                // binding.
                binding = RecyclerLayoutBinding(view as ConstraintLayout, view3, 0)
                return view
            }
        }
        throw NullPointerException(
            "Missing required view with ID: ".plus(
                view.resources.getResourceName(i)
            )
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both must be initialized before the list is prepared
        db
        browserBookmarkDao
        // On a first view the list is still empty here, because the coroutine below fills it
        // later. Rows found at this point come from an earlier load.
        if (bookmarkItems.size > 0) {
            // Drop native ad placeholders, last index first so earlier indexes stay valid
            val nativeAdsIndexes = ArrayList<Int>()
            bookmarkItems.forEachIndexed { index, bookmarkItem ->
                if (bookmarkItem.url == "__nativead__") {
                    nativeAdsIndexes.add(index)
                }
            }
            // With placeholders at indexes 1 and 4, index 4 is removed first and then 1. Removing
            // 1 first would shift the second placeholder to 3, and the wrong row would be deleted
            // at 4.
            for (x in nativeAdsIndexes.size - 1 downTo 0) {
                bookmarkItems.removeAt(nativeAdsIndexes[x])
            }
        }

        val context = activity?.applicationContext

        val linearLayoutManager = LinearLayoutManager(context)

        binding.recyclerView.layoutManager = linearLayoutManager
        // This throws if the fragment is not attached to a FragmentActivity.
        bookmarkAdapter = BookmarkAdapter(
            activity as FragmentActivity,
            bookmarkItems,
            BookmarkItemActions(this@WebBrowserBookmarkFragment)
        )
        binding.recyclerView.adapter = bookmarkAdapter

        // The rows are read on the IO thread. If getAll returns null, the list stays empty.
        scope.launch {
            val storedItems = browserBookmarkDao.getAll()

            // The list is refilled and the adapter notified on Main, where the adapter reads it.
            withContext(Dispatchers.Main) {
                bookmarkItems.clear()

                storedItems?.apply {
                    bookmarkItems.addAll(this)
                }
                // The whole list is redrawn because old and new rows are never compared.
                bookmarkAdapter?.notifyDataSetChanged()
            }
        }

        // This is called right after the load starts, without waiting for it to finish.
        AppConfig.showAds(requireActivity(), true)
    }
}
