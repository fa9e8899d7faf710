/*
 * Shows the browser history in a list and lets the user delete all of it from a toolbar menu.
 * Loading mirrors the bookmark screen: onCreate gets the database and history DAO, onCreateView
 * builds the binding by hand, and onViewCreated attaches a HistoryAdapter to the shared
 * historyItems list before refilling it from an IO coroutine. The delete-all item opens a yes/no
 * dialog. A yes clears the saved last-visited URL, deletes every stored row on IO and, only if
 * that succeeds, empties the list on the main thread. Analytics events mark the menu click, the
 * cancel, and the delete's success or failure.
 */
package app.browser

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.adapter.HistoryAdapter
import app.databinding.FragmentWebBrowserListBinding as RecyclerLayoutBinding
import app.config.AppConfig
import download.video.tiktok.nowatermark.tiktokdownloader.data.BrowserHistoryDao
import download.video.tiktok.nowatermark.tiktokdownloader.data.HistoryItem
import app.prefs.AppPreferences
import app.logging.ErrorLogger
import com.facebook.appevents.AppEventsCommon as j_2
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.data.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebBrowserHistoryFragment : Fragment() {
    lateinit var binding: RecyclerLayoutBinding
    lateinit var db: AppDatabase
    lateinit var browserHistoryDao: BrowserHistoryDao
    /**
     * The initial load and delete-all share this scope, so cancelling it in onDestroy stops
     * whichever of them is still running.
     */
    val scope = CoroutineScope(Dispatchers.IO)
    val historyItems = ArrayList<HistoryItem>()

    var historyAdapter: HistoryAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the delete-all item never appears.
        setHasOptionsMenu(true)

        db = AppDatabase.getInstance(requireContext())
        browserHistoryDao = db.browserHistoryDao()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Database work still running would otherwise outlive the fragment.
        scope.cancel()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.webbrowser_history_bookmark_toolbar_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = layoutInflater.inflate(
            R.layout.fragment_web_browser_history,
            null, false
        )
        // i tracks the last ID checked, so the exception names bannerContainer if that lookup
        // fails, otherwise recyclerViewItems.
        var i = R.id.bannerContainer
        if (ViewBindings.findChildViewById<RelativeLayout>(view, R.id.bannerContainer) != null) {
            i = R.id.recyclerViewItems
            val recyclerView = ViewBindings.findChildViewById<RecyclerView>(view, R.id.recyclerViewItems)
            if (recyclerView != null) {
                // The cast throws ClassCastException if the layout root is not a ConstraintLayout.
                binding = RecyclerLayoutBinding(view as ConstraintLayout, recyclerView, 1)
                return view
            }
        }
        val str = view.resources.getResourceName(i)
        throw NullPointerException(("Missing required view with ID: ").plus(str))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.navigation_delete_all -> {
                // This throws ClassCastException if the host is not an AppCompatActivity. The
                // dialog is built on this activity, while the button labels below come from the
                // application context.
                val activity = activity as AppCompatActivity
                val title = getString(R.string.are_you_sure)
                val message = getString(R.string.do_you_want_to_delete_all)

                val appContext = activity.applicationContext

                val alertDialogBuilder = AlertDialog.Builder(activity)
                alertDialogBuilder.setTitle(title)
                alertDialogBuilder.setMessage(message)
                // One listener serves both buttons and tells them apart by which, so every Yes or
                // No press first calls show on adInstance, when it is set. Dismissing the dialog
                // without pressing a button never reaches this listener, so no cancel event is
                // logged then.
                val alertDialogListener = DialogInterface.OnClickListener { dialog, which ->
                    AppConfig.adInstance?.show(requireActivity())

                    when (which) {
                        DialogInterface.BUTTON_POSITIVE -> {
                            // The preference is overwritten before the delete starts and whatever
                            // its outcome. apply() writes it in the background.
                            val editor = AppPreferences.prefs.edit()
                            editor.putString("browser_last_visited_url", "")
                            editor.apply()

                            scope.launch {
                                try {
                                    // This runs on the IO dispatcher, so the database call stays
                                    // off the main thread.
                                    browserHistoryDao.deleteAll()
                                    j_2.firebaseAnalyticWrapper.firebaseAnalytics
                                        .logEvent("deleteAllWebHistorySuccess", null)
                                } catch (e: Exception) {
                                    // After a failed delete the list below is left as it is, so
                                    // it still shows the history that remains stored.
                                    ErrorLogger.logger.logException(e)
                                    j_2.firebaseAnalyticWrapper.firebaseAnalytics
                                        .logEvent("deleteAllWebHistoryException", null)
                                    return@launch
                                }

                                // This block is reached only after deleteAll returned normally.
                                // The list is emptied, passed to the adapter again with
                                // AppConfig.FIRST_NATIVE_AD_INDEX, and then the adapter is told to
                                // redraw.
                                withContext(Dispatchers.Main) {
                                    historyItems.clear()
                                    historyAdapter?.updateItems(historyItems, AppConfig.FIRST_NATIVE_AD_INDEX)
                                    historyAdapter?.notifyDataSetChanged()
                                }
                            }
                        }
                        else -> {
                            // Any button other than positive lands here, which in this dialog
                            // means No.
                            j_2.firebaseAnalyticWrapper.firebaseAnalytics
                                .logEvent("deleteAllWebHistoryCancel", null)
                        }
                    }
                }

                alertDialogBuilder.setPositiveButton(
                    appContext.getString(R.string.yes),
                    alertDialogListener
                )
                alertDialogBuilder.setNegativeButton(
                    appContext.getString(R.string.no),
                    alertDialogListener
                )

                // show() returns at once, and the user's choice arrives later through the
                // listener.
                alertDialogBuilder.create().show()

                // This event is logged as soon as the dialog opens, before and regardless of the
                // answer.
                j_2.firebaseAnalyticWrapper.firebaseAnalytics
                    .logEvent("clickWebHistoryToolbarDeleteAll", null)
            }
        }
        // Every item, delete-all included, returns the result of the superclass call.
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both must be initialized before the list is prepared
        db
        browserHistoryDao
        // On a first view the list is still empty here, because the coroutine below fills it
        // later. Rows found at this point come from an earlier load.
        if (historyItems.size > 0) {
            // Drop native ad placeholders, last index first so earlier indexes stay valid
            val nativeAdsIndexes = ArrayList<Int>()
            historyItems.forEachIndexed { index, historyItem ->
                if (historyItem.url == "__nativead__") {
                    nativeAdsIndexes.add(index)
                }
            }
            // With placeholders at indexes 0 and 2, index 2 goes first and then 0. The reverse
            // order would shift the second placeholder to 1, and the wrong row would be removed.
            for (x in nativeAdsIndexes.size - 1 downTo 0) {
                historyItems.removeAt(nativeAdsIndexes[x])
            }
        }

        val context = activity?.applicationContext

        val linearLayoutManager = LinearLayoutManager(context)
        binding.recyclerView.layoutManager = linearLayoutManager

        // This throws if the fragment is not attached to a FragmentActivity.
        historyAdapter = HistoryAdapter(
            activity as FragmentActivity,
            historyItems,
            HistoryItemActions(this@WebBrowserHistoryFragment)
        )

        binding.recyclerView.adapter = historyAdapter

        // The rows are read on the IO thread. If getAll returns null, the list stays empty.
        scope.launch {
            val storedItems = browserHistoryDao.getAll()

            // The list is refilled and the adapter told about it on Main, where the adapter reads it.
            withContext(Dispatchers.Main) {
                historyItems.clear()

                storedItems?.apply {
                    historyItems.addAll(this)
                }
                // The whole list is redrawn because old and new rows are never compared.
                historyAdapter?.notifyDataSetChanged()
            }
        }

        // This is called right after the load starts, without waiting for it to finish.
        AppConfig.showAds(requireActivity(), true)
    }
}
