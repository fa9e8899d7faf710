/*
 * Shows the list of finished downloads stored in the local database, either the public set or the
 * private-folder set depending on showPrivateFiles. loadFiles queries the DAO on the IO scope,
 * then on the main thread refills the shared items list that the adapter was given and toggles the
 * empty message. Swipe-to-refresh and three EventBus events (download finished, refresh request,
 * premium bought) all lead back to loadFiles(true). Per-item actions arrive through the adapter's
 * listener and pick between a plain file path (legacy storage or private files) and a MediaStore
 * content URI. onCreate must set up the DAO before onViewCreated starts the first load.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.data.AppDatabase
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.DialogContentEditTextBinding
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.FragmentDownloadedItemsBinding
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import download.video.tiktok.nowatermark.tiktokdownloader.ui.adapters.DownloadedItemAdapter

import download.video.tiktok.nowatermark.tiktokdownloader.utils.AdSettings

import app.premium.PremiumManager

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import download.video.tiktok.nowatermark.tiktokdownloader.data.DownloadDao as FileDao

import app.data.DownloadEntity as FileEntity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import app.download.DownloadStatus
import app.download.EventDownloadStatusChanged as DownloadStatusEvent
import app.download.PremiumBoughtEvent
import app.download.EventRefreshDownloadedList as RefreshListEvent
import app.downloads.fragment.SpaceItemDecoration as MarginItemDecoration

import download.video.tiktok.nowatermark.tiktokdownloader.utils.BadgeManager

import download.video.tiktok.nowatermark.tiktokdownloader.utils.Analytics
import download.video.tiktok.nowatermark.tiktokdownloader.utils.FileActionUtils
import download.video.tiktok.nowatermark.tiktokdownloader.utils.FileNameHelper
import download.video.tiktok.nowatermark.tiktokdownloader.utils.ImageHelper
import download.video.tiktok.nowatermark.tiktokdownloader.utils.KeyboardUtils
import download.video.tiktok.nowatermark.tiktokdownloader.utils.MediaStoreHelper

import app.logging.ErrorLogger

/**
 * Because every constructor parameter has a default, Kotlin also generates a no-argument
 * constructor, so a fragment recreated that way starts in public mode and gets its real mode back
 * from the saved bundle in onCreate.
 */
class DownloadedItemsFragment(private var showPrivateFiles: Boolean = false) : Fragment() {

    /**
     * The adapter is handed this exact instance, so the list is only ever changed in place with
     * clear and addAll, never reassigned. loadFiles changes it only on the main thread.
     */
    internal var items = ArrayList<FileEntity>()
    /**
     * Stays -1 until onCreate reads the value from AdSettings.
     */
    internal var firstNativeAdIndex = -1
    /**
     * Null until initRecyclerView builds it, which is why later uses go through a safe call.
     */
    internal var downloadedItemsItemAdapter: DownloadedItemAdapter? = null
    /**
     * Nothing in this class cancels this scope, so coroutines launched here keep running
     * regardless of the fragment's view lifecycle.
     */
    internal val ioScope = CoroutineScope(Dispatchers.IO)
    /**
     * Set in onCreateView, and a new binding is made each time the view is recreated.
     */
    private lateinit var binding: FragmentDownloadedItemsBinding
    private lateinit var db: AppDatabase
    /**
     * Set in onCreate, before onViewCreated calls initViews, which triggers the first loadFiles
     * that reads it.
     */
    internal lateinit var fileDao: FileDao

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment is not asked to prepare the menu, and
        // onPrepareOptionsMenu would never show the private-folder item.
        setHasOptionsMenu(true)

        // Restore instance state if available
        savedInstanceState?.let { state ->
            showPrivateFiles = state.getBoolean("showPrivateFiles", showPrivateFiles)
        }

        // First native ad position
        firstNativeAdIndex = AdSettings.getFirstNativeAdIndex()

        // Initialize database and DAO
        db = AppDatabase.getInstance(activity?.applicationContext)
        // The same DAO serves both modes; the private flag passed to getFilesByStatus picks the
        // set.
        fileDao = db.downloadDao()
    }

    /**
     * Inflates with the fragment's own layoutInflater rather than the parameter and does not
     * attach to container, leaving attachment to the fragment manager.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflate the layout
        binding = FragmentDownloadedItemsBinding.inflate(layoutInflater)
        // The root is returned; child views are reached later only through binding.
        return binding.root
    }

    /**
     * Runs in order: action bar (public only), views and the first load, badge reset, ad preloads,
     * rate prompt (public only), then app-open ad and storage permission.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!showPrivateFiles) {
            (requireActivity() as MainActivity).showActionBar()
        }

        // Make sure the database and DAO are initialized
        try {
            // Reading an uninitialized lateinit property throws
            // UninitializedPropertyAccessException; the catch only logs it, so execution still
            // goes on to initViews.
            db
            fileDao
        } catch (ex: Exception) {
            ErrorLogger.log(ex)
        }

        // Builds the list and swipe handler; initRecyclerView inside it also starts the first
        // loadFiles(true).
        initViews()

        // Update badge count
        BadgeManager.resetBadge()
        // Private mode skips every MainActivity call here, so only the public list touches the
        // activity's badge.
        if (!showPrivateFiles) {
            (activity as MainActivity).updateBadgeForDownloadedItemsFragment()
        }

        // Load ads for downloaded items fragment
        activity?.let {
            // Both ad sizes are requested only while an activity is attached; the let block is
            // skipped otherwise.
            AdSettings.loadAd(it, "small", true)
            AdSettings.loadAd(it, "medium", true)
        }

        // Request app rate
        if (!showPrivateFiles) {
            (activity as MainActivity).appRate()
        }

        // Any exception from the app-open ad setup or the permission request is logged and the
        // view stays usable.
        try {
            // Enable or disable the app open ad
            val appOpenAdManager = AdSettings.getAppOpenAdManager()
            // The enabled state is reapplied from AdSettings each time the view is created; a null
            // manager is skipped.
            if (appOpenAdManager != null) appOpenAdManager.setEnable(AdSettings.isAppOpenAdEnabled())

            // Request the permission if it is missing
            val activity = activity
            // The permission is requested only when it is missing; the same request code 222 is
            // also used by onDelete.
            if (activity != null && !FileNameHelper.hasStoragePermission((activity as AppCompatActivity?)!!)) {
                FileNameHelper.requestStoragePermission(
                    (activity as AppCompatActivity?)!!,
                    222
                )
            }
        } catch (ex: Exception) {
            ErrorLogger.log(ex)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The key must match the one read in onCreate, or the mode is lost when the fragment is
        // recreated.
        outState.putBoolean("showPrivateFiles", showPrivateFiles)

        super.onSaveInstanceState(outState)
    }

    override fun onAttach(context: Context) {
        // Registration here is paired with unregistration in onDetach, so each attach is matched
        // by exactly one register call.
        super.onAttach(context)

        // Register eventbus
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        // Unregistering on detach stops the three subscriber methods from being called on a
        // fragment that is no longer attached.
        super.onDetach()

        // Unregister eventbus
        EventBus.getDefault().unregister(this)
    }

    /**
     * Only the DOWNLOADED status causes a reload, and only while the fragment is visible. The
     * reload is posted one second later and runs whatever state the fragment is in by then.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadStatusChanged(event: DownloadStatusEvent) {
        // Download status changed
        if (event.downloadStatusEnum == DownloadStatus.DOWNLOADED) {
            if (!this.isVisible) return

            Handler(Looper.getMainLooper()).postDelayed({
                // Update downloaded items
                loadFiles(true)
            }, 1000)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshList(event: RefreshListEvent) {
        // isPrivate 1 reloads only the private list and 0 only the public list; for example, an
        // event with isPrivate 1 reaching the public fragment does nothing. Any other value is
        // ignored.
        if (event.isPrivate == 1 && showPrivateFiles) {
            // Reload private files
            loadFiles(true)
        } else if (event.isPrivate == 0 && !showPrivateFiles) {
            // Reload public files
            loadFiles(true)
        }
    }

    /**
     * Reloads only when the fragment is visible, in public mode, and PremiumManager now reports
     * premium. Any exception is logged rather than thrown back into the event bus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventEventPremiumBought(event: PremiumBoughtEvent) {
        try {
            if (!this.isVisible) return

            if (!showPrivateFiles) {
                // Update UI based on premium status
                if (PremiumManager.isPremium()) {
                    // Reload all files
                    loadFiles(true)
                }
            }
        } catch (ex: Exception) {
            ErrorLogger.log(ex)
        }
    }

    /**
     * Leaving the public list resets the badge again so downloads seen here are not counted later.
     */
    override fun onPause() {
        super.onPause()

        if (!showPrivateFiles) {
            // Update the badge
            BadgeManager.resetBadge()
            (activity as MainActivity).updateBadgeForDownloadedItemsFragment()
        }
    }

    /**
     * Only public mode forces the private-folder item visible; in private mode it keeps whatever
     * visibility the menu already gave it.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        if (!showPrivateFiles) {
            val itemPrivate = menu.findItem(R.id.navigation_private_folder)
            itemPrivate.isVisible = true
        }
        super.onPrepareOptionsMenu(menu)
    }


    //------------------------------------------------- public functions ----------------------------

    fun initViews() {
        // Recyclerview to show items
        initRecyclerView()

        // Reload files on swipe refresh
        binding.swipeRefreshLayoutDownloadedItems.setOnRefreshListener {
            // Reload files
            loadFiles(true)

            // Stop refreshing
            binding.swipeRefreshLayoutDownloadedItems.isRefreshing = false

            // Downloaded item fragment
            if (!showPrivateFiles) {
                // Update the badge
                BadgeManager.resetBadge()
                (activity as MainActivity).updateBadgeForDownloadedItemsFragment()
            }
        }
    }

    /**
     * Called from initViews on each new view: sets the layout manager and spacing, empties items,
     * builds the adapter with its action listener, attaches it, and starts a load. The decoration
     * is added to the RecyclerView of the current binding, so it is not stacked on an old view.
     */
    fun initRecyclerView() {

        // Initialize the LayoutManager for downloaded item list
        val context = activity?.applicationContext // Use the application context

        // Built from the application context; it is null if the fragment is detached.
        val layoutManager = LinearLayoutManager(context)

        // Apply the layout manager to the RecyclerView
        binding.recyclerViewItems.layoutManager = layoutManager

        // Add item decoration for spacing
        val itemSpacing = resources.getDimensionPixelSize(R.dimen._8sdp)
        // Gap between rows taken from the _8sdp dimension.
        binding.recyclerViewItems.addItemDecoration(MarginItemDecoration(itemSpacing))

        // Empty items
        items.clear()

        // Set adapter
        downloadedItemsItemAdapter = DownloadedItemAdapter(
            activity as AppCompatActivity,
            items,
            object : DownloadedItemAdapter.OnItemActionListener {
                // Opening is left entirely to FileActionUtils with the current activity.
                override fun onPlay(file: FileEntity, index: Int) {
                    // Play the file
                    FileActionUtils.openFile(file, requireActivity())
                }

                // The try covers only the analytics call and the launch itself; exceptions thrown
                // inside the launched coroutine are not caught here.
                override fun onDownloadAgain(file: FileEntity, index: Int) {
                    try {
                        // Download again clicked
                        Analytics.logEvent("clickDownloadItemDownloadAgain")

                        // Download again
                        ioScope.launch {
                            // The fragment reference is passed so the coroutine can reach its DAO
                            // and list.
                            DownloadAgainCoroutine(file, this@DownloadedItemsFragment).run()
                        }
                    } catch (ex: Exception) {
                        ErrorLogger.log(ex)
                    }
                }

                // Chooses the URI to share: a FileProvider URI for a plain path, or a MediaStore
                // URI for public files on scoped storage.
                override fun onShareFile(file: FileEntity, index: Int) {
                    try {
                        // Stays null only if every branch below fails to assign it.
                        var fileUri: Uri? = null

                        // Use the file path on legacy storage
                        if (FileNameHelper.isLegacyStorage()) {
                            // Share file from file URI
                            fileUri = FileProvider.getUriForFile(
                                requireActivity().applicationContext,
                                requireActivity().packageName + ".provider",
                                File(file.filePath)
                            )
                        } else {
                            // On scoped storage, private files still have a real path, so they go
                            // through FileProvider with the package's ".provider" authority like
                            // legacy files.
                            if (file.privateFlag == 1) {
                                fileUri = FileProvider.getUriForFile(
                                    requireActivity().applicationContext,
                                    requireActivity().packageName + ".provider",
                                    File(file.filePath)
                                )
                            } else {
                                // Share file from media store URI
                                val isImageFile = file.isImage
                                // Public files are shared through the MediaStore row identified by
                                // the entity's fileTypeId and mediaId.
                                fileUri = MediaStoreHelper.getContentUri(
                                    file.fileTypeId, file.mediaId
                                )
                            }
                        }

                        // Show share popup
                        val shareIntent = Intent(Intent.ACTION_SEND)
                        // The stored MIME type tells receiving apps what the stream holds.
                        shareIntent.type = file.mimeType
                        // The URI is put in EXTRA_STREAM, as ACTION_SEND expects for a single
                        // file.
                        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri)

                        // Start the chooser
                        val chooserIntent = Intent.createChooser(
                            shareIntent,
                            getString(R.string.share_popup_title)
                        )
                        // NEW_TASK lets the chooser start as its own task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                        // The read grant is added for the FileProvider URIs: private files and
                        // legacy storage.
                        if (file.privateFlag == 1 || FileNameHelper.isLegacyStorage()) {
                            // MediaStore URIs get no grant here; only the two FileProvider cases,
                            // whose test matches the branches above, receive read permission.
                            chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }

                        // startActivity can throw if nothing handles the intent; the catch below
                        // covers that.
                        startActivity(chooserIntent)

                        // File shared
                        Analytics.logEvent("shareFile")
                    } catch (ex: Exception) {
                        // Any failure in building or starting the share is logged, and a toast is
                        // shown only while an activity is still attached.
                        ErrorLogger.log(ex)
                        if (activity != null) {
                            ImageHelper.showToast(
                                getString(R.string.failed_to_share_file), Toast.LENGTH_SHORT,
                                activity
                            )
                        }
                    }
                }

                // Runs on the IO scope so the move does not block the click on the main thread.
                override fun onMoveOutOfPrivateFolder(file: FileEntity, index: Int) {
                    ioScope.launch {
                        UnlockPrivateFileContinuation(file)
                    }
                }

                // The fragment and file are passed to the coroutine, which performs the move on
                // the IO scope.
                override fun onMoveToPrivateFolder(file: FileEntity, index: Int) {
                    ioScope.launch {
                        MoveToPrivateFolderCoroutine(this@DownloadedItemsFragment, file).run()
                    }
                }

                // Opens the entity's stored page URL with the current activity.
                override fun onOpenSourcePage(file: FileEntity, index: Int) {
                    val url = file.pageUrl
                    // Open page url in browser
                    FileNameHelper.openUrlInBrowser(
                        url,
                        requireActivity()
                    )
                    // Logged after the browser request is handed off.
                    Analytics.logEvent("openPageUrlInBrowser")
                }

                // Copies the stored caption text of the entity.
                override fun onCopyCaption(file: FileEntity, index: Int) {
                    FileNameHelper.copyToClipboard(
                        requireActivity(),
                        file.text
                    )
                    // The confirmation toast uses the application context, so it is shown even if
                    // the activity is finishing.
                    ImageHelper.showToast(
                        getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT,
                        activity?.applicationContext
                    )

                    // File text copied
                    Analytics.logEvent("downloadedItemCopyText")
                }

                // Checks the file still exists, asks for a new base name in a dialog, then renames
                // either on disk or in MediaStore, updates the entity and the database, rescans
                // both paths and refreshes the row.
                override fun onRename(file: FileEntity, index: Int) {
                    // Set only in the path branch below.
                    var oldFile: File? = null
                    // Set only in the MediaStore branch below.
                    var contentUri: Uri? = null
                    // Only one of oldFile or contentUri gets set here. The rename step later
                    // re-tests the same condition and uses oldFile!! or contentUri!!, so both tests
                    // must stay identical or the wrong one is null.
                    var isExists = false

                    // Check if the file exists
                    if (FileNameHelper.isLegacyStorage() || file.privateFlag == 1) {
                        // Check file path
                        val pathToCheck = file.filePath

                        // Create a file from the path
                        oldFile = File(pathToCheck)

                        // Check if file exists
                        isExists = oldFile.exists()
                    } else {
                        // Check file from URI
                        val isImageFile = file.isImage
                        // Same URI scheme as sharing: the entity's fileTypeId plus mediaId.
                        contentUri = MediaStoreHelper.getContentUri(
                            file.fileTypeId, file.mediaId
                        )
                        // The file counts as existing when MediaStore returns a record for the
                        // URI.
                        isExists = MediaStoreHelper.findMediaFile(
                            requireActivity().applicationContext,
                            contentUri
                        ) != null
                    }

                    // Check if the file exists
                    if (!isExists) {
                        // A missing file ends the action with a toast and no dialog.
                        ImageHelper.showToast(
                            getString(R.string.file_not_found_to_be_renamed), Toast.LENGTH_SHORT,
                            requireActivity().applicationContext
                        )
                        return
                    }

                    // Cast the activity to AppCompatActivity
                    val activity = activity as AppCompatActivity

                    // Create the dialog builder
                    val alertDialogBuilder = AlertDialog.Builder(activity)

                    // Set the title of the dialog
                    alertDialogBuilder.setTitle(getString(R.string.rename_file))

                    // Get the layout inflater
                    val inflater = getLayoutInflater()

                    // Inflate the content view
                    val dialogContentLayoutBinding = DialogContentEditTextBinding.inflate(inflater)
                    // Only the single-line field is used, so the large field is hidden.
                    dialogContentLayoutBinding.editTextLarge.visibility = View.GONE

                    // Get the edit text view
                    val editText = dialogContentLayoutBinding.editText

                    // Get the extension of the file
                    val fileExt = MediaStoreHelper.getFileExtension(file.fileName)

                    // Remove the extension from the file
                    if (fileExt != null) {
                        // The field is prefilled with the name minus its extension, for example
                        // "clip.mp4" with extension "mp4" gives "clip". With no extension found
                        // the field starts empty.
                        editText.setText(
                            file.fileName.replace(".$fileExt", "")
                        )
                    }

                    // Set the view on the alert dialog
                    alertDialogBuilder.setView(dialogContentLayoutBinding.root)

                    // Set the click listener for the positive and negative buttons
                    val buttonClickListener =
                        DialogInterface.OnClickListener { dialog, button ->
                            if (button == DialogInterface.BUTTON_POSITIVE) {
                                // Get the name
                                val newFileName = editText.text.toString()

                                // Get the file save name max length
                                val fileSaveNameMaxLength = AdSettings.getFileNameMaxLength()

                                // Check if the name is not null or empty
                                var canRename = false
                                // canRename becomes true only for a non-empty name within the
                                // length limit. An empty name does nothing and shows no message;
                                // for example, with a limit of 50, a 60-character name shows the
                                // length toast and renames nothing.
                                if (!newFileName.isNullOrEmpty()) {
                                    if (newFileName.length <= fileSaveNameMaxLength) {
                                        canRename = true
                                    } else {
                                        // File name is too long
                                        ImageHelper.showToast(
                                            getString(
                                                R.string.error_file_name_length,
                                                fileSaveNameMaxLength
                                            ), Toast.LENGTH_SHORT,
                                            this@DownloadedItemsFragment.activity?.applicationContext
                                        )
                                    }
                                }

                                // Get the new file name from the edit text
                                val newFileNameWithExtension =
                                    MediaStoreHelper.sanitizeFileName(
                                        newFileName,
                                        fileSaveNameMaxLength
                                    ) + "." + fileExt

                                // Nothing happens if the rebuilt name equals the current one, for
                                // example "clip" again giving "clip.mp4", or if canRename is
                                // false.
                                if (newFileNameWithExtension != file.fileName && canRename) {

                                    // Rename the file on the device's file system
                                    val pathToCheck = file.filePath
                                    // The new path is built by replacing the old file name inside
                                    // the stored path, for example "/d/clip.mp4" becomes
                                    // "/d/holiday.mp4".
                                    val newPathToCheck = pathToCheck.replace(
                                        file.fileName,
                                        newFileNameWithExtension
                                    )

                                    // Rename the file directly on legacy storage or in the private folder
                                    if (FileNameHelper.isLegacyStorage() || file.privateFlag == 1) {
                                        // Both File objects point into the same folder, so
                                        // renameTo only changes the name.
                                        val newFile = File(newPathToCheck)
                                        // A failed rename shows an error and returns before the
                                        // entity or database is touched.
                                        if (!oldFile!!.renameTo(newFile)) {
                                            ImageHelper.showToast(getString(R.string.unknown_error), Toast.LENGTH_SHORT, this@DownloadedItemsFragment.activity?.applicationContext)
                                            return@OnClickListener
                                        }
                                    } else {
                                        // Rename the file in the MediaStore database
                                        val contentResolver =
                                            this@DownloadedItemsFragment.activity?.getContentResolver()
                                        // The MediaStore update runs only while an activity can
                                        // supply a ContentResolver.
                                        if (contentResolver != null) {
                                            // Only DISPLAY_NAME is changed on the existing
                                            // MediaStore row.
                                            val values = ContentValues()
                                            values.put(
                                                MediaStore.Images.Media.DISPLAY_NAME,
                                                newFileNameWithExtension
                                            )
                                            // The update targets the row checked earlier through
                                            // contentUri; there is no selection, so the URI alone
                                            // picks the row.
                                            contentResolver.update(
                                                contentUri!!, values,
                                                null, null
                                            )
                                        }
                                    }

                                    // Save new name to database
                                    file.filePath = newPathToCheck
                                    // The entity's fields are changed in memory before the
                                    // coroutine below writes them to the database.
                                    file.fileName = newFileNameWithExtension
                                    // Title is set to the same full name, extension included.
                                    file.title = newFileNameWithExtension

                                    // Update rename to database
                                    ioScope.launch {
                                        // The database write runs on the IO scope, so the row
                                        // refresh and toast below do not wait for it.
                                        UpdateFileCoroutine(this@DownloadedItemsFragment, file).run()
                                    }

                                    // Scan the old path so the old file leaves the media store
                                    MediaStoreHelper.scanFile(
                                        context,
                                        pathToCheck,
                                        NoOpUriCallback
                                    )

                                    // Scan the renamed file
                                    MediaStoreHelper.scanFile(
                                        context,
                                        newPathToCheck, RenameCallback(this@DownloadedItemsFragment,
                                            newPathToCheck,
                                            file
                                        )
                                    )

                                    // Refresh the renamed item
                                    downloadedItemsItemAdapter?.notifyItemChanged(index)

                                    // File successfully renamed
                                    ImageHelper.showToast(
                                        getString(R.string.file_renamed), Toast.LENGTH_SHORT,
                                        this@DownloadedItemsFragment.activity?.applicationContext
                                    )

                                    // Rename file
                                    Analytics.logEvent("renameFile")
                                }
                            }

                            // Close keyboard
                            val currentActivity = this@DownloadedItemsFragment.activity
                            // Runs for both buttons, so the keyboard closes whether the user
                            // confirms or cancels.
                            if (currentActivity != null) KeyboardUtils.hideKeyboard(
                                currentActivity,
                                editText
                            )
                        }

                    // Show the yes, no buttons
                    alertDialogBuilder.setPositiveButton(
                        getString(R.string.yes),
                        buttonClickListener
                    )
                    // The same listener serves both buttons; for "no" only the keyboard-hiding
                    // step runs.
                    alertDialogBuilder.setNegativeButton(getString(R.string.no), buttonClickListener)

                    // Create the dialog
                    val alertDialog = alertDialogBuilder.create()

                    // Request editText focus and open keyboard
                    alertDialog.setOnShowListener { dialog ->
                        try {
                            // Open keyboard
                            KeyboardUtils.showKeyboard(editText)
                        } catch (ex: Exception) {
                            // A failure to open the keyboard is logged and the dialog stays open.
                            ErrorLogger.log(ex)
                        }
                    }

                    // Show the dialog
                    alertDialog.show()
                }

                // Builds a text message from the entity's path, last error and size, then shows it
                // in a dialog.
                override fun onShowInfo(file: FileEntity, index: Int) {
                    // Show file details
                    var infoMessage = ""

                    // Only files with privateFlag 0 get a path line; private files start with an
                    // empty message.
                    if (file.privateFlag == 0) {
                        val filePath = file.filePath
                        infoMessage =
                            getString(R.string.index_private_folder) + " = " + filePath
                    }

                    // Check if any error messages occured
                    if (!file.errorMessage.isNullOrEmpty()) {
                        // The last error is shown only for FAILED or DOWNLOADED status; other
                        // statuses leave it out even when a message is stored.
                        if (file.status == DownloadStatus.FAILED.status) {
                            infoMessage =
                                infoMessage + ("\n\n " + getString(R.string.index_last_error_message) + " = " + file.errorMessage)
                        } else if (file.status == DownloadStatus.DOWNLOADED.status) { // a later step of a finished download failed
                            // A DOWNLOADED file can still carry an error message, which is shown
                            // the same way as for FAILED.
                            infoMessage =
                                infoMessage + ("\n\n " + getString(R.string.index_last_error_message) + " = " + file.errorMessage)
                        }
                    }

                    // Append the file size
                    try {
                        // Formatting errors are swallowed so the dialog still shows without a size
                        // line.
                        infoMessage = infoMessage +
                                ("\n\n " + getString(R.string.index_download_size) + " = " +
                                        FileNameHelper.formatFileSize(
                                            file.totalBytes
                                        ))
                    } catch (ignore: Exception) {
                    }

                    // The cast throws if the fragment is detached.
                    val currentActivity = activity as AppCompatActivity

                    // Show info dialog
                    val infoTitle = getString(R.string.info)
                    // Pressing OK shows a long toast with further details, then closes the dialog.
                    val alertDialog = androidx.appcompat.app.AlertDialog.Builder(currentActivity)
                        .setTitle(infoTitle)
                        .setMessage(infoMessage)
                        .setPositiveButton(currentActivity.getString(R.string.ok)) { dialog, which ->
                            if (currentActivity != null) {
                                // currentActivity is non-null here because of the cast above.
                                ImageHelper.showToast(
                                    getString(R.string.details_message),
                                    Toast.LENGTH_LONG,
                                    currentActivity
                                )
                            }
                            // Close dialog
                            dialog.dismiss()
                        }
                        .create()
                    // Shown immediately; the dialog does not wait for a result.
                    alertDialog.show()

                    // Opened details
                    Analytics.logEvent("showInfo")
                }

                // Checks the storage permission first; without it the permission is requested and
                // no dialog opens, so the user must tap delete again after granting it.
                override fun onDelete(file: FileEntity, index: Int) {
                    // Cast the activity to AppCompatActivity
                    val activity = activity as AppCompatActivity

                    // Check the storage permission
                    if (!FileNameHelper.hasStoragePermission(activity)) {
                        // Request the permission
                        val mainActivity =
                            this@DownloadedItemsFragment.activity
                        // The request runs only while an activity is still attached.
                        if (mainActivity != null) {
                            FileNameHelper.requestStoragePermission(
                                mainActivity as AppCompatActivity,
                                222
                            )
                        }
                        // Returns before any dialog is built.
                        return
                    }

                    // Create the dialog builder
                    val alertDialogBuilder =
                        androidx.appcompat.app.AlertDialog.Builder(activity)

                    // Set the dialog message
                    val confirmDeleteTitle = getString(R.string.are_you_sure)
                    // Title and message strings are read from resources before the dialog is
                    // built.
                    val confirmDeleteMessage = getString(R.string.do_you_want_to_delete)

                    // Set the dialog title
                    alertDialogBuilder.setTitle(confirmDeleteTitle)

                    // Set the dialog message
                    alertDialogBuilder.setMessage(confirmDeleteMessage)

                    // Listener for the yes and no buttons
                    val context = activity.applicationContext
                    // One DeleteConfirmListener, given the fragment and the file, handles both
                    // buttons.
                    val buttonClickListener =
                        DeleteConfirmListener(this@DownloadedItemsFragment, file)

                    // Set the click listener for the positive button
                    alertDialogBuilder.setPositiveButton(context.getString(R.string.yes), buttonClickListener)

                    // Set the click listener for the negative button
                    alertDialogBuilder.setNegativeButton(context.getString(R.string.no), buttonClickListener)

                    // Create the dialog
                    val alertDialog = alertDialogBuilder.create()

                    // Set the cancelable property of the dialog
                    alertDialog.setCancelable(true)

                    // Show the dialog
                    alertDialog.show()
                }
            })

        // Set the adapter for the RecyclerView
        binding.recyclerViewItems.adapter = downloadedItemsItemAdapter

        // Populate file list
        loadFiles(true)
    }

    /**
     * The DAO query runs on the IO scope; then on the main thread the shared list is emptied and
     * refilled, UpdateLoadedItemsContinuation receives refreshUi, and the empty message is
     * updated. Every caller shown passes true.
     */
    fun loadFiles(refreshUi: Boolean) {

        // Load items from database
        ioScope.launch {
            // Get items from the database
            val databaseItems = fileDao.getFilesByStatus(
                DownloadStatus.DOWNLOADED.status,
                if (showPrivateFiles) 1 else 0
            )

            // Update ui
            withContext(Dispatchers.Main) {
                // Empty the items
                items.clear()
                // A null result leaves the list empty, so the empty message is shown.
                if (databaseItems != null) {
                    // Copy new items
                    items.addAll(databaseItems)
                }
                // Refresh the list
                UpdateLoadedItemsContinuation(refreshUi)

                // Set empty message visibility
                setEmptyMessageVisible()
            }
        }
    }

    /**
     * Must run after items has been refilled, since it reads only the list size.
     */
    fun setEmptyMessageVisible() {
        // Set items empty visibility
        if (items.size == 0) {
            // Zero items shows the empty text, for example a private folder with no downloaded
            // files.
            binding.textViewEmpty.visibility = View.VISIBLE
        } else {
            // Any item at all hides the empty text.
            binding.textViewEmpty.visibility = View.GONE
        }
    }
}
