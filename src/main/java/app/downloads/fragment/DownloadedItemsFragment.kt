/*
 * Shows stored download entries in a list with pull-to-refresh and an empty-list placeholder,
 * listing either private files or regular downloads depending on showPrivateFiles. onCreate
 * restores that flag and gets the database and DAO, onCreateView builds the binding from three
 * required child views, and onViewCreated attaches the layout manager, spacing and adapter before
 * the first loadItems. Each reload runs LoadFilesCoroutine in the fragment's own coroutine scope.
 * The fragment listens on the app event bus from onAttach to onDetach, so premium, refresh and
 * download-finished events reload the list while it is attached.
 */
package app.downloads.fragment

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.adapter.DownloadListAdapter
import app.databinding.BookmarkHistoryBinding
import app.analytics.CoroutineBuilders
import bus.AppEventBus
import org.greenrobot.eventbus.Subscribe as OnEvent
import app.config.AppConfig
import download.video.tiktok.nowatermark.tiktokdownloader.data.DownloadDao
import dispatchers.DispatcherProvider
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.data.AppDatabase
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import app.data.DownloadManager
import app.data.DownloadEntity
import app.download.DownloadStatus
import app.download.EventDownloadStatusChanged
import app.download.EventRefreshDownloadedList
import app.download.PremiumBoughtEvent
import app.download.SourceSite
import listeners.RefreshAction
import app.logging.ErrorLogger
import org.greenrobot.eventbus.ThreadMode
import app.premium.PremiumManager
import app.util.AppRateManager
import scopes.ScopeFactory
import views.ViewLookup

/**
 * A fragment representing a list of Items.
 */
class DownloadedItemsFragment(
        var showPrivateFiles : Boolean // private files or downloaded files
) : Fragment() {

    // lateinit are initially null and initialized later
    // for database
    lateinit var fileDao : DownloadDao
    // data for recycler view
    var items : ArrayList<DownloadEntity> = ArrayList()
    // adapter for recycler view
    @JvmField
    var adapter: DownloadListAdapter? = null
    // binding of layout
    lateinit var binding : BookmarkHistoryBinding
    /**
     * Set in onCreate; onViewCreated expects it to be initialized by then.
     */
    lateinit var db : AppDatabase
    /**
     * Stays -1 until onCreate copies AppConfig.SORT_ORDER.
     */
    var sortOrder = -1
    // coroutine scope
    @JvmField
    val scope = ScopeFactory.createScope(DispatcherProvider.dispatcher)

    /**
     * Used when the system recreates the fragment; the flag then starts as false and is corrected
     * in onCreate from the saved bundle.
     */
    constructor(): this(false) // shows downloaded files by default

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // register for event bus
        AppEventBus.instance().subscribe(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onPrepareOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true)

        // Restores the value written in onSaveInstanceState; if the key is missing, the current
        // value is kept.
        savedInstanceState?.let {
            showPrivateFiles = it.getBoolean("showPrivateFiles", showPrivateFiles)
        }

        sortOrder = AppConfig.SORT_ORDER

        // The DAO must be ready here, because onViewCreated starts loading through this fragment.
        db = AppDatabase.getInstance(activity?.applicationContext)
        // initialize dao
        fileDao =  db.downloadDao()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflated without a parent; the view is returned from onCreateView rather than attached
        // here.
        val viewRoot = layoutInflater.inflate(R.layout.fragment_downloaded_items, null, false)

        // Holds the ID currently being looked up, so the exception names the first missing view.
        // For example, if the swipe layout is absent, it names swipeRefreshLayoutDownloadedItems.
        var id = R.id.recyclerViewItems
        (ViewLookup.findChild(viewRoot, R.id.recyclerViewItems) as RecyclerView?)?.also { recyclerView ->
            id = R.id.swipeRefreshLayoutDownloadedItems
            (ViewLookup.findChild(viewRoot, R.id.swipeRefreshLayoutDownloadedItems) as SwipeRefreshLayout?)?.also { swipeRefreshLayout ->
                id = R.id.textViewEmpty
                (ViewLookup.findChild(viewRoot, R.id.textViewEmpty) as AppCompatTextView?)?.also { textViewEmpty ->
                    binding = BookmarkHistoryBinding(
                            viewRoot as ConstraintLayout,
                            recyclerView,
                            swipeRefreshLayout,
                            textViewEmpty,
                            9
                    )
                    // Reached only when all three views were found and cast.
                    return binding.root()
                }
            }
        }
        // Thrown only when one of the nested lookups returned null.
        throw NullPointerException("Missing required view with ID: ".plus(viewRoot.resources.getResourceName(id)))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view ,savedInstanceState)

        // Only the regular downloads list forces the action bar visible.
        if (!showPrivateFiles) {
            val actionBar = (requireActivity() as MainActivity).supportActionBar
            actionBar?.show()
        }

        // touch the lateinit properties; a failure is only logged
        try {
            // Reading an uninitialized lateinit property throws, so this catches a failed onCreate
            // setup and logs it instead of crashing.
            db
            fileDao
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }

        // recycler view layout manager
        val layoutManager = LinearLayoutManager (activity?.applicationContext, LinearLayoutManager.VERTICAL, false)
        (binding.firstView as RecyclerView).layoutManager = layoutManager

        // set spacing between items in RecyclerView
        val spaceInPixels = resources.getDimensionPixelSize(R.dimen.space4)
        (binding.firstView as RecyclerView).addItemDecoration(SpaceItemDecoration(spaceInPixels))

        // adapter
        items.clear() // delete existing items
        // Handles item actions and keeps a reference back to this fragment.
        val listener = DownloadedItemActions(this)

        val appCompatActivity: AppCompatActivity = getActivity() as AppCompatActivity
        // Built with the just-cleared items list, so the first frame shows no stale rows.
        adapter = DownloadListAdapter(appCompatActivity, items, listener)
        (binding.firstView as RecyclerView).adapter = adapter

        // Fills the list asynchronously; the adapter must already be attached.
        loadItems()

        (binding.secondView as SwipeRefreshLayout).setOnRefreshListener (RefreshAction (this, 27))

        // set 0 to counter
        DownloadManager.counter = 0

        // Only the regular downloads list refreshes the activity's counter display after the
        // reset.
        if(!showPrivateFiles) {
            (getActivity() as MainActivity).refreshDownloadCounter()
        }

        // Passes true for this activity.
        AppConfig.refreshActivityState(requireActivity() as AppCompatActivity, true)

        // show dialog
        if (!showPrivateFiles) {
            val mainActivity = getActivity() as MainActivity
            // True on API 24 and above.
            val version_check = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            // The dialog is considered when the source is not Twitter or the API level is at least
            // 24, at least one rate count exists, and the activity has not checked yet.
            if ((AppConfig.selectedSource != SourceSite.TWITTER.source || version_check) && AppConfig.rateCounter >= 1 && !mainActivity.rateDialogChecked) {
                // Set before the call, so the check runs at most once per activity instance even
                // if it throws.
                mainActivity.rateDialogChecked = true
                try {
                    AppRateManager.shouldShowRateDialog(mainActivity)
                } catch (e: Exception) {
                    ErrorLogger.log(e)
                }
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Mirrors the subscription in onAttach.
        AppEventBus.instance().unsubscribe(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Read back in onCreate after recreation.
        outState.putBoolean("showPrivateFiles", showPrivateFiles)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        // set 0 to counter
        if(!showPrivateFiles) {
            // Leaving the regular list clears the counter and updates the activity's display.
            DownloadManager.counter = 0
            (activity as MainActivity).refreshDownloadCounter()
        }
    }

    @OnEvent(threadMode = ThreadMode.MAIN)
    fun onEventEventPremiumBought(event: PremiumBoughtEvent) {
        try {
            // Events arriving while the fragment is hidden are dropped.
            if(!isVisible) {
                return
            }

            // for download files
            if (!showPrivateFiles && PremiumManager.isPremium()) {
                loadItems()
            }
        }
        catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    @OnEvent(threadMode = ThreadMode.MAIN)
    fun onRefreshList(event: EventRefreshDownloadedList) {
        val isPrivate = event.isPrivate
        // isPrivate 1 reloads the private list and 0 reloads the regular list; any other value is
        // ignored.
        if(isPrivate == 1 && showPrivateFiles) {
            loadItems()
        } else if(isPrivate == 0 && !showPrivateFiles){
            loadItems()
        }
    }

    @OnEvent(threadMode = ThreadMode.MAIN)
    fun onDownloadStatusChanged(event: EventDownloadStatusChanged) {
        // Only transitions to DOWNLOADED cause a reload.
        if (event.downloadStatusEnum == DownloadStatus.DOWNLOADED) {
            if (!isVisible) return
            // Reloads one second later on the main thread. Visibility is checked when the event
            // arrives, not when the delayed reload runs.
            Handler(Looper.getMainLooper()).postDelayed({
                loadItems()
            }, 1000)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // the downloaded files list shows the private folder entry
        if(!showPrivateFiles) {
            // Only the regular list exposes the private-folder menu entry.
            menu.findItem(R.id.navigation_private_folder).isVisible = true
        }

        super.onPrepareOptionsMenu(menu)
    }

    fun updateEmptyView() {
        // Shows the placeholder when the list has no items and hides it otherwise.
        if (items.size == 0) {
            (binding.thirdView as AppCompatTextView).visibility = View.VISIBLE
        } else {
            (binding.thirdView as AppCompatTextView).visibility = View.GONE
        }
    }

    /**
     * reload items in the fragment's coroutine scope
     */
    fun loadItems() {
        // Each call starts a new job in the fragment's scope.
        CoroutineBuilders.startJob(scope, LoadFilesCoroutine(this, true, null))
    }
}
