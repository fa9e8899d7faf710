/*
 * Hosts the screen where a user enters or pastes a page URL, resolves it into download options
 * shown in a DownloadOptionsSheet, and lists the downloads that DownloadManager reports as in
 * progress. performExtractDownloadUrls is the single path to extraction. The extract button, the
 * keyboard search action, the login result, EventSetUrlAndExtract, "download again" and the
 * clipboard auto-start all set url and then call it. It runs extractors on ioScope, stores the
 * result in downloadDatas and switches to the main thread to show it. Download start, progress and
 * status changes arrive as EventBus events between onAttach and onDetach, and each one updates the
 * synchronized items list that DownloadingItemAdapter renders.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide

import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.DialogViewOtherAppAdBinding
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.FragmentDownloadBinding
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.Media3PlayerActivity
import download.video.tiktok.nowatermark.tiktokdownloader.ui.adapters.DownloadingItemAdapter
import download.video.tiktok.nowatermark.tiktokdownloader.ui.adapters.FamilyAppsHorizontalListItemAdapter

import app.ads.AdNetwork
import app.ads.AdError
import app.ads.AdShowListener

import app.config.AppConfig
import app.premium.PremiumManager
import app.data.DownloadEntity
import app.downloader.CustomExtractor
import app.data.DownloadManager
import app.download.EventUpdateLastAutoPastedUrl
import app.download.DownloadDatas
import app.download.EventDownloadProgress
import app.download.EventDownloadStart
import app.download.DownloadStatus
import app.download.EventDownloadStatusChanged
import app.download.MediaCategory
import app.download.PremiumBoughtEvent
import app.download.UrlItem
import app.download.SiteInfo
import app.download.SiteId
import app.download.SourceSite
import app.download.EventSetUrlAndExtract
import app.download.ExtractUrlEvent
import app.download.ui.DownloadOptionsSheet
import app.listener.DownloadListener
import com.facebook.appevents.AppEventsCommon
import app.download.utils.ViewUtils
import app.download.utils.DownloadUtils
import app.prefs.AppPreferences
import app.logging.ErrorLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

import java.util.Collections
import java.util.concurrent.CancellationException

/**
 * Must be hosted by MainActivity: onViewCreated casts requireActivity() to it, and the adapters,
 * dialogs and ad calls cast activity to AppCompatActivity.
 */
class DownloadFragment : Fragment() {
    /**
     * Set in onCreateView and read everywhere through binding!!, so any code that touches views
     * must run after the view is created; event handlers check isVisible and binding first.
     */
    private var binding: FragmentDownloadBinding? = null
    /**
     * Created in onCreate by initBottomSheet and recreated by performExtractDownloadUrls if null;
     * it shows the loading state and results, and onDownloadStart dismisses it.
     */
    var extractDownloadUrlsBottomSheet: DownloadOptionsSheet? = null
    /**
     * URL the next extraction uses; the button, autoStartDownload, onDownloadAgain and
     * onSetUrlAndExtract write it before calling performExtractDownloadUrls.
     */
    private var url: String? = null

    /**
     * Result of the last extraction. It is written from the IO coroutine and read on the main
     * thread, and reused as a cache when the same URL is requested again while it still has
     * options.
     */
    var downloadDatas: DownloadDatas? = null

    /**
     * Plain scope with no tie to the fragment lifecycle; the only job cancelled explicitly is the
     * extraction stored in jobForIoScope.
     */
    private val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    private val mainScope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Backing list handed to DownloadingItemAdapter, so every refresh mutates it in place (clear
     * then addAll) instead of replacing it; the progress and start handlers hold its lock for the
     * compound update.
     */
    val items: MutableList<DownloadEntity> =
        Collections.synchronizedList(mutableListOf<DownloadEntity>())
    var downloadingItemAdapter: DownloadingItemAdapter? = null

    /**
     * URL of the latest extraction that passed the early checks. Compared with url to decide
     * whether a running job or the cached downloadDatas can be reused.
     */
    private var lastExtractStartedUrl: String = ""
    /**
     * Current extraction coroutine; a forced extraction cancels it before starting a new one.
     */
    private var jobForIoScope: Job? = null
    /**
     * Copy of the URL field kept by editTextTextWatcher, written back in onResume so typed text
     * reappears on the recreated view.
     */
    private var urlEditTextValue: String = ""
    /**
     * Registered in onCreate, since activity-result registration has to happen before the fragment
     * starts. LoginDialogClickListener launches through it, and a RESULT_OK result retries
     * extraction.
     */
    var resultLauncherForLogin: ActivityResultLauncher<Intent>? = null
    /**
     * Passed to DownloadManager.resume so that resumed downloads report back through EventBus to
     * this fragment's subscribers.
     */
    val downloadManagerListener: DownloadManagerListener = DownloadManagerListener()

    /**
     * When the ad manager reports a failure for AdNetwork.MANAGER, a medium banner is loaded into
     * the same mrecContainer instead. It is posted to the UI thread because it touches views.
     */
    private val mrecAdShowListener = object : AdShowListener() {
        override fun onAdShowFailed(network: AdNetwork?, message: String?, error: AdError?) {
            super.onAdShowFailed(network, message, error)

            if (network == AdNetwork.MANAGER) {
                val parentActivity = activity
                if (parentActivity != null) {
                    parentActivity.runOnUiThread {
                        AppConfig.showBannerAd(
                            parentActivity as AppCompatActivity,
                            "medium",
                            binding!!.mrecContainer
                        )
                    }
                }
            }
        }
    }

    private val editTextTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        // Only this callback matters: after every edit it copies the whole field text into
        // urlEditTextValue.
        override fun afterTextChanged(s: Editable?) {
            urlEditTextValue = binding!!.editTextTweetUrl.text.toString()
        }
    }

    /**
     * Last clipboard URL that auto-start acted on. EventUpdateLastAutoPastedUrl also sets it, so a URL
     * handled elsewhere is not extracted again.
     */
    private var lastAutoPastedUrl: String? = null

    /**
     * Reads the clipboard and starts an unforced extraction (forceRefresh false), so a running
     * extraction is never interrupted. The clipboard must hold a non-empty, valid URL that differs
     * from lastAutoPastedUrl and is not already downloaded. Called from onResume and on
     * ExtractUrlEvent.
     */
    private fun autoStartDownload() {
        val clipboardUrl = ViewUtils.getClipboardText(requireActivity())
        val alreadyDownloaded = DownloadUtils.isDownloadedUrl(clipboardUrl)

        if (!clipboardUrl.isNullOrEmpty() &&
            ViewUtils.isValidUrl(clipboardUrl) &&
            lastAutoPastedUrl != clipboardUrl &&
            !alreadyDownloaded
        ) {
            // Recorded before the url check, so the same clipboard text triggers at most once.
            // Example: clipboard A with url already A sets lastAutoPastedUrl to A and returns; a
            // later resume with A still copied stops at the lastAutoPastedUrl test.
            lastAutoPastedUrl = clipboardUrl
            if (url == clipboardUrl) return
            url = clipboardUrl
            performExtractDownloadUrls(false)
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("callPerformExtractFromAutostart", null)
            // When the fragment is not shown, url changes but the field keeps its old text.
            if (this.isVisible) {
                binding!!.editTextTweetUrl.setText(clipboardUrl)
            }
        }
    }

    /**
     * Builds the in-progress list from DownloadManager and wires each row action to the player,
     * clipboard, browser or DownloadManager.
     */
    private fun initDownloadingRecyclerView() {

        binding!!.recyclerViewDownloadingItems.layoutManager =
            LinearLayoutManager(activity?.applicationContext)
        // With change animations off, the frequent notifyItemChanged calls from progress events
        // redraw a row in place instead of cross-fading it.
        binding!!.recyclerViewDownloadingItems.itemAnimator =
            DefaultItemAnimator().apply { supportsChangeAnimations = false }

        // Rebuilt from DownloadManager each time the view is created, so the list matches the current
        // downloads.
        items.clear()
        // Rebuilt every time the view is created, so the list reflects the current downloads.
        items.addAll(DownloadManager.downloadingItems())

        downloadingItemAdapter = DownloadingItemAdapter(
            activity as AppCompatActivity,
            items,
            object : DownloadingItemAdapter.OnItemActionListener {
                override fun onImageClick(item: DownloadEntity, position: Int) {
                    // A finished item opens its saved file. An unfinished video streams its remote
                    // url in Media3PlayerActivity, and other unfinished items only log the click.
                    if (item.status == DownloadStatus.DOWNLOADED.status) {
                        DownloadUtils.openFile(item, activity, "DownloadQueue")
                    } else if (item.isVideo()) {
                        startActivity(Intent(activity, Media3PlayerActivity::class.java).apply {
                            putExtra("title", item.title())
                            putExtra("type", "url")
                            putExtra("image_url", item.imageUrl)
                            putExtra(
                                "url",
                                item.url
                            )
                        })
                        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("playVideoByUrlFromDownloading", null)
                    }

                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickPlayFromDownloading", null)
                }

                override fun onCopyTitle(item: DownloadEntity, position: Int) {
                    ViewUtils.copyToClipboard(
                        requireActivity(),
                        item.title()
                    )
                    ViewUtils.showToast(
                        getString(R.string.text_copied),
                        0,
                        activity?.applicationContext
                    )
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadingItemCopyText", null)

                }

                override fun onCopyLink(item: DownloadEntity, position: Int) {
                    ViewUtils.copyToClipboard(requireActivity(), item.pageUrl)
                    ViewUtils.showToast(
                        getString(R.string.text_copied),
                        0,
                        activity?.applicationContext
                    )
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("downloadingItemCopyLink", null)

                }

                override fun onOpenInBrowser(item: DownloadEntity, position: Int) {
                    val webUrl = item.pageUrl
                    ViewUtils.openInBrowser(
                        webUrl,
                        requireActivity()
                    )
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("openPageUrlInBrowser", null)
                }

                // Goes through the extract button, so the item's page URL takes the normal forced
                // extraction path.
                override fun onDownloadAgain(item: DownloadEntity, position: Int) {
                    try {
                        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickDownloadingItemDownloadAgain", null)
                        url = item.pageUrl
                        binding!!.editTextTweetUrl.setText(url)
                        binding!!.buttonExtractDownloadUrls.performClick()
                    } catch (ex: Exception) {
                        ErrorLogger.log(ex)
                    }
                }

                // cancelDownload runs on IO. Only when it reports an immediate cancellation is the
                // list rebuilt here; otherwise a later CANCELLED status or progress event rebuilds
                // it.
                override fun onCancel(item: DownloadEntity, position: Int) {
                    ioScope.launch {
                        val cancelledImmediately = DownloadManager.cancelDownload(
                            requireActivity().applicationContext, item
                        )

                        withContext(Dispatchers.Main) {
                            if (cancelledImmediately) {
                                items.clear()
                                items.addAll(DownloadManager.downloadingItems())

                                downloadingItemAdapter?.notifyDataSetChanged()
                            }
                        }
                    }
                    // The interstitial is requested at once, without waiting for the cancel
                    // result.
                    val adManager = AppConfig.adManager
                    if (adManager != null) {
                        adManager.showInterstitialAd(requireActivity(), "downloadingItemCancel")
                    }
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickCancelDownload", null)

                }

                // Resume runs on IO with downloadManagerListener, so its progress returns through
                // EventBus to onDownloadProgress.
                override fun onResume(item: DownloadEntity, position: Int) {
                    ioScope.launch {
                        DownloadManager.resume(
                            requireActivity().applicationContext,
                            item,
                            downloadManagerListener
                        )
                    }

                    val adManager = AppConfig.adManager
                    if (adManager != null) {
                        adManager.showInterstitialAd(requireActivity(), "downloadingItemResume")
                    }

                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickResumeDownload", null)
                }

                // Pause is called directly on the main thread, unlike cancel and resume.
                override fun onPause(item: DownloadEntity, position: Int) {
                    DownloadManager.pauseDownload(
                        requireActivity().applicationContext, item
                    )

                    val adManager = AppConfig.adManager
                    if (adManager != null) {
                        adManager.showInterstitialAd(requireActivity(), "downloadingItemPause")
                    }
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickPauseDownload", null)
                }
            })
        binding!!.recyclerViewDownloadingItems.adapter = downloadingItemAdapter

    }

    /**
     * Fills the horizontal family-apps list with the AppConfig.FAMILY_APPS entries whose
     * show_in_main is true. Returns without touching the list when the feature flag is off, the
     * array is null or empty, or the user is premium. A JSONException from getJSONObject
     * propagates to initViews, which logs it.
     */
    @Throws(JSONException::class)
    private fun initFamilyAdsRecyclerView() {
        if (!AppConfig.SHOW_FAMILY_APPS_IN_MAIN) {
            return
        }

        if (AppConfig.FAMILY_APPS == null) {
            return
        }

        if (AppConfig.FAMILY_APPS.length() < 1) {
            return
        }

        if (PremiumManager.isPremium()) {
            return
        }

        val familyAppsHorizontalAdapter: FamilyAppsHorizontalListItemAdapter

        binding!!.recyclerFamilyApps.layoutManager =
            LinearLayoutManager(activity?.applicationContext, LinearLayoutManager.HORIZONTAL, false)

        val itemsTemp = ArrayList<JSONObject>()
        val adsItems = AppConfig.FAMILY_APPS
        // 0..<length visits each index once; an entry without show_in_main counts as false and is
        // skipped.
        for (i in 0..<adsItems.length()) {
            val appInfos = adsItems.getJSONObject(i)
            if (appInfos.optBoolean("show_in_main", false)) {
                itemsTemp.add(appInfos)
            }
        }

        familyAppsHorizontalAdapter = FamilyAppsHorizontalListItemAdapter(
            activity as AppCompatActivity,
            itemsTemp,
            object : FamilyAppsHorizontalListItemAdapter.OnItemClickListener {
                override fun onItemClick(item: JSONObject, position: Int) {

                    val bundle = Bundle()
                    // Spaces are stripped from short_name before it is logged; a missing
                    // short_name or package_name throws inside the click.
                    bundle.putString("app_name", item.getString("short_name").replace(" ", ""))
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickFamilyAppInMain", bundle)

                    ViewUtils.openAppInStore(
                        activity as AppCompatActivity, item.getString("package_name")
                    )
                }
            }
        )

        binding!!.recyclerFamilyApps.adapter = familyAppsHorizontalAdapter

    }

    /**
     * Called from onViewCreated for each new view; it wires the URL field, both paste controls and
     * both lists.
     */
    private fun initViews() {
        initDownloadingRecyclerView()

        binding!!.buttonExtractDownloadUrls.setOnClickListener {

            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickExtractDownloadOptions", null)
            url = binding!!.editTextTweetUrl.text.toString()
            performExtractDownloadUrls()
        }


        try {
            // The watcher is a single object owned by the fragment, so it is removed before being
            // added to avoid attaching it twice; any exception from the removal is ignored.
            binding!!.editTextTweetUrl.removeTextChangedListener(editTextTextWatcher)
        } catch (e: Exception) {
        }

        binding!!.editTextTweetUrl.addTextChangedListener(editTextTextWatcher)

        // The keyboard search action reuses the extract button's click handler, and other actions
        // are left to the default handling.
        binding!!.editTextTweetUrl.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                binding!!.buttonExtractDownloadUrls.performClick()
                return@setOnEditorActionListener true
            }

            false
        }

        // Pasting only fills the field; extraction still needs the button or the search action.
        // Invalid or empty clipboard content shows a toast and changes nothing.
        binding!!.imageViewPaste.setOnClickListener {

            var contentString = ViewUtils.getClipboardText(requireActivity())
            if (!contentString.isNullOrEmpty() && ViewUtils.isValidUrl(contentString)) {
                binding!!.editTextTweetUrl.setText(contentString)
                AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("pasteUrlSuccess", null)
            } else {
                Toast.makeText(
                    requireActivity().applicationContext,
                    getString(R.string.text_clipboard_empty),
                    Toast.LENGTH_SHORT
                ).show()

                AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("pasteUrlFail", null)

            }
        }

        // The second paste control forwards to the icon, so both share one handler.
        binding!!.buttonPaste.setOnClickListener {
            binding!!.imageViewPaste.performClick()
        }

        // A failure here, such as malformed family-app JSON, is logged and leaves the rest of the
        // screen working.
        try {
            initFamilyAdsRecyclerView()
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }

        // initFamilyAdsRecyclerView returns early for premium users without hiding the list, so
        // the view is hidden here.
        if (PremiumManager.isPremium()) {
            binding!!.recyclerFamilyApps.visibility = View.GONE
        }
    }

    /**
     * Gives other code the same listener, so an MREC shown elsewhere gets the same banner
     * fallback.
     */
    fun getMrecAdShowListener(): AdShowListener {
        return mrecAdShowListener
    }

    /**
     * The sheet gets this fragment as its owner. On dismissal it calls showMrec(true), which
     * returns early when the fragment is hidden or has no view.
     */
    fun initBottomSheet() {
        extractDownloadUrlsBottomSheet =
            DownloadOptionsSheet(requireActivity(), this, object : DownloadListener() {
                override fun onSheetDismissed() {
                    showMrec(true)
                }
            })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered from attach to detach, so events can arrive while no view exists; the
        // handlers check isVisible and binding before using views.
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)

        resultLauncherForLogin =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    performExtractDownloadUrls()
                }
            }
        // Creates the sheet before any view exists; performExtractDownloadUrls creates it again if
        // it is null.
        initBottomSheet()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = FragmentDownloadBinding.inflate(layoutInflater)

        return binding!!.root
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Hides the private-folder menu entry while this screen is shown.
        val menuItem = menu.findItem(R.id.navigation_private_folder)
        menuItem.isVisible = false

        super.onPrepareOptionsMenu(menu)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (requireActivity() as MainActivity).showActionBar()

        // initViews runs first so binding and the lists are ready. showMrec(false) then skips the
        // visibility guard, because isVisible is still false while the view is not yet attached to
        // a window.
        initViews()

        activity?.let {

            AppConfig.loadBannerAd(
                it,
                "small",
                true
            )

            AppConfig.loadBannerAd(
                it,
                "medium",
                true
            )
        }

        // Passing false matters here: with true, the isVisible check would return before the
        // container was set up.
        showMrec(false)

        (activity as MainActivity).updateBadgeForDownloadFragment(DownloadManager.countActive())
    }

    /**
     * For a URL from another supported source (not AppConfig.selectedSite), shows a dialog promoting the
     * matching app and returns true so the caller stops. Returns false for the own source, unknown
     * sources, missing app info, or any exception.
     */
    fun openRelatedAppAdByItemWebUrl(itemPageUrl: String, itemWebSource: SiteInfo?): Boolean {
        var openOtherAppForResults = false

        // A source equal to AppConfig.selectedSite skips the lookup and returns false at once.
        if (itemWebSource != AppConfig.selectedSite) {
            try {
                var itAppInfos: JSONObject? = null
                if (itemWebSource != null) {
                    if (itemWebSource.name == SourceSite.INSTAGRAM.source.name) {
                        itAppInfos = AppConfig.INSTAGRAM_DOWNLOADER_APP_INFOS
                    } else if (itemWebSource.name == SourceSite.PINTEREST.source.name) {
                        itAppInfos = AppConfig.PINTEREST_DOWNLOADER_APP_INFOS
                    } else if (itemWebSource.name == SourceSite.TWITTER.source.name) {
                        itAppInfos = AppConfig.TWITTER_DOWNLOADER_APP_INFOS
                    } else if (itemWebSource.name == SourceSite.TIKTOK.source.name) {
                        itAppInfos = AppConfig.TIKTOK_DOWNLOADER_APP_INFOS
                    } else if (itemWebSource.name == SourceSite.FACEBOOK.source.name) {
                        itAppInfos = AppConfig.FACEBOOK_DOWNLOADER_APP_INFOS
                    } else if (itemWebSource.name == SourceSite.ALL_DOWNLOADER.source.name) {
                        itAppInfos = AppConfig.ALL_DOWNLOADER_APP_INFOS
                    }
                }

                if (itAppInfos != null) {
                    if (!itAppInfos.getString("package_name").isNullOrEmpty()) {
                        // The options sheet is closed first, so the promotion dialog is not shown
                        // over it.
                        extractDownloadUrlsBottomSheet?.dismiss()

                        // lateinit lets the close icon's listener, built inside the builder, refer
                        // to the dialog that builder.create() only produces afterwards.
                        lateinit var dialog: AlertDialog

                        val builder = AlertDialog.Builder(requireActivity()).apply {
                            val layoutDialogAdBinding =
                                DialogViewOtherAppAdBinding.inflate(
                                    LayoutInflater.from(
                                        getActivity()
                                    )
                                )
                            layoutDialogAdBinding.textViewAppName.text =
                                itAppInfos.getString("app_name")

                            // An empty icon_url hides the icon view instead of loading an image.
                            if (!itAppInfos.getString("icon_url").isNullOrEmpty()) {
                                layoutDialogAdBinding.imageViewAppIcon.visibility = View.VISIBLE
                                Glide.with(requireActivity().applicationContext)
                                    .load(itAppInfos.getString("icon_url"))
                                    .into(layoutDialogAdBinding.imageViewAppIcon)
                            } else {
                                layoutDialogAdBinding.imageViewAppIcon.visibility = View.GONE
                            }

                            // The install button leaves the dialog open; the close icon dismisses
                            // it explicitly.
                            layoutDialogAdBinding.buttonInstallApp.setOnClickListener {

                                ViewUtils.openAppInStore(
                                    requireActivity(),
                                    itAppInfos.getString("package_name")
                                )
                            }

                            layoutDialogAdBinding.imageViewCloseDialog.setOnClickListener {
                                dialog.dismiss()
                            }

                            setView(layoutDialogAdBinding.root)
                        }

                        dialog = builder.create()
                        dialog.show()

                        openOtherAppForResults = true
                    }
                }
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }

        return openOtherAppForResults
    }

    /**
     * Entry point for extraction. forceRefresh true (button, login result, EventSetUrlAndExtract) reuses a
     * running job for the same URL or cancels it for another. False (clipboard auto-start) never
     * interrupts a running job. Checks run in order: empty, network, validity, already downloaded,
     * running job, other-app dialog, cache, remote.
     */
    fun performExtractDownloadUrls(forceRefresh: Boolean = true) {

        // Captured once, so the checks and the coroutine below use the same value even if this.url
        // changes later.
        val url = this.url
        // Taken before lastExtractStartedUrl is updated below, so isSameUrlAsLast describes the
        // previous extraction.
        val isJobInTaskIoActive =
            jobForIoScope?.isCancelled == false && jobForIoScope?.isActive == true
        val isSameUrlAsLast = lastExtractStartedUrl == url
        val force = forceRefresh

        if (url.isNullOrEmpty()) return

        if (!ViewUtils.isNetworkAvailable(
                requireActivity().applicationContext
            )
        ) {
            val status =
                getString(R.string.invalid_url_to_load)
            ViewUtils.showToast(status, 1, activity?.applicationContext)
            return
        }

        if (!ViewUtils.isValidUrl(url)) {
            ViewUtils.showToast(
                getString(R.string.text_invalid_default_url),
                0,
                context
            )
            return
        }

        // An already-downloaded URL opens the saved file and never reaches the extractors.
        if (DownloadUtils.isDownloadedUrl(url)) {
            if (activity != null) {
                DownloadUtils.openDownloadedUrl(requireActivity(), url)
            }
            return
        }

        // Example: a job for A is running. Pressing the button with A shows the loading sheet
        // again and lets that job continue, while B cancels it and starts B. With force false, any
        // running job stops the call, whatever its URL.
        if (force) {
            if (isJobInTaskIoActive && isSameUrlAsLast) {
                extractDownloadUrlsBottomSheet?.showLoadingSheet()
                AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("performExtractDownloadUrlsSameUrl", null)
                return
            }
            jobForIoScope?.cancel()
        } else {
            if (isJobInTaskIoActive) {
                return
            }
        }

        var itemWebSource: SiteInfo? = null

        var openOtherAppForResults = false
        var itemWebSourceTemp: SiteInfo? = null
        // detectSourceType gives the source used for extractor lookup and cookies, and
        // findDownloaderForUrl gives the one used for the other-app dialog. A failure leaves
        // either one null and is logged.
        try {
            itemWebSource = DownloadUtils.detectSourceType(url)
            itemWebSourceTemp =
                DownloadUtils.findDownloaderForUrl(url)

            if (itemWebSourceTemp != null) {
                if (itemWebSourceTemp != AppConfig.selectedSite) {
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("supportedSourceApp_${itemWebSourceTemp.name}", null)
                }
            }

        } catch (e: Exception) {
            ErrorLogger.log(e)
        }

        openOtherAppForResults = openRelatedAppAdByItemWebUrl(url, itemWebSourceTemp)

        if (openOtherAppForResults) {
            return
        }

        if (extractDownloadUrlsBottomSheet == null) {
            initBottomSheet()
        }

        // The loading state and lastExtractStartedUrl are set before the cache check, so a cached
        // result also counts as the last started URL.
        extractDownloadUrlsBottomSheet?.showLoadingSheet()
        lastExtractStartedUrl = url
        extractDownloadUrlsBottomSheet?.url = url

        // Example: A was extracted with three options and the sheet was closed. Requesting A again
        // with no job running finds isSameUrlAsLast and a non-empty result, so the stored
        // downloadDatas is shown without a network call.
        val isExtractedValidBefore =
            downloadDatas != null && downloadDatas!!.downloadOptions.size > 0

        if (isSameUrlAsLast && isExtractedValidBefore) {
            //cache and show
            extractDownloadUrlsBottomSheet?.showInfo(downloadDatas)
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("extractDownloadOptionsSameUrl", null)
            return
        }

        val extractEvent = Bundle()
        extractEvent.putString("item_url", url)
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent(
            "extractDownloadOptionsFromRemote", extractEvent
        )

        // The coroutine captures url and itemWebSource. Cancellation is checked with ensureActive
        // after each resolve and again before switching to the main thread.
        jobForIoScope = ioScope.launch {
            try {
                // The previous result object is reset before any extractor runs; each extractor's
                // result then replaces downloadDatas.
                downloadDatas?.reset()

                // Extractor order is a comma-separated list from AppConfig for the source name.
                // When it is empty, the source's own extractor name and the URL go to
                // resolveExtractSourceOrder to build the list. For example, two names separated by
                // a comma are tried in that order.
                var extractSource: String? = itemWebSource?.let {
                    AppConfig.getSourceExtractors(it.name)
                }
                if (extractSource.isNullOrEmpty()) {
                    itemWebSource?.let {
                        val extractor = DownloadUtils.getSourceByName(
                            it.name
                        )
                        if (extractor != null) {
                            extractSource = extractor.source.name
                        }
                    }

                    extractSource = DownloadUtils.resolveExtractSourceOrder(
                        extractSource, url
                    )
                }

                // Set only for sources that can prompt for login; it decides which main-thread
                // branch runs below.
                var needLogin = false

                if (extractSource.isNullOrEmpty()) {
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("nullExtractSourceOrderError", null)
                } else {
                    val sourceSet =
                        UrlItem(url)

                    // Try each extractor in order until one returns download options
                    for (extractorType in extractSource!!.split(",")) {
                        val downloadExtractor = DownloadUtils.getSourceByName(
                            extractorType
                        )

                        // Names without a matching extractor are logged and skipped.
                        if (downloadExtractor == null) {
                            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("nullExtractorError", null)
                            continue
                        }

                        // Stored cookies are attached per source. Empty SiteId.INSTAGRAM or
                        // SiteId.FACEBOOK cookie strings are not set, while a SiteId.TWITTER
                        // cookie is set whenever it is non-null. sourceSet is shared across
                        // iterations, so the cookie stays set for later extractors.
                        if (itemWebSource?.name == SiteId.INSTAGRAM.siteInfo.name) {
                            val cookies = AppPreferences.getInstaCookie()

                            if (cookies != null) {
                                cookies.ifEmpty { null }
                                    ?.let { customCookies ->
                                        sourceSet.cookie = customCookies
                                    }
                            }

                        } else if (itemWebSource?.name == SiteId.FACEBOOK.siteInfo.name) {
                            val cookies = (AppPreferences.getFacebookCookie())

                            if (cookies != null) {
                                cookies.ifEmpty { null }
                                    ?.let { customCookies ->
                                        sourceSet.cookie = customCookies
                                    }
                            }
                        } else if (itemWebSource?.name == SiteId.TWITTER.siteInfo.name) {
                            AppPreferences.getTwitterCookie()?.let { customCookies ->
                                sourceSet.cookie = customCookies
                            }
                        }

                        // resolve blocks this IO thread. ensureActive then stops the job if it was
                        // cancelled meanwhile, so a result for a superseded URL is never stored.
                        val extractResultTemp = downloadExtractor.resolve(sourceSet, true)
                        ensureActive()
                        downloadDatas = extractResultTemp

                        if ((downloadDatas?.downloadOptions?.size ?: 0) > 0) {
                            // TikTok URLs served by a non-TikTok extractor, with no audio option,
                            // are also sent to CustomExtractor. Its non-video items are merged
                            // in.
                            if (itemWebSource == SiteId.TIKTOK.siteInfo &&
                                downloadExtractor.source != SiteId.TIKTOK.siteInfo
                            ) {
                                // Example: one video option and no audio option gives audioCount
                                // 0, so CustomExtractor runs; any audio option skips it.
                                val audioCount = downloadDatas?.downloadOptions?.count {
                                    it.fileType == MediaCategory.AUDIO.fileType
                                } ?: 0

                                // No audio option found: ask the custom extractor as well
                                if (audioCount < 1) {
                                    val extractDataFetcher = CustomExtractor()
                                    val customResult = extractDataFetcher.resolve(sourceSet, false)
                                    ensureActive()

                                    if (customResult.downloadOptions.size <= 0) {
                                        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("tiktokCustomExtractFail", null)
                                    } else {
                                        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("tiktokCustomExtractSuccess", null)

                                        // Drop the first video item; ignore if there is none
                                        try {
                                            customResult.downloadOptions.remove(customResult.downloadOptions.first {
                                                it.fileType == MediaCategory.VIDEO.fileType
                                            })
                                        } catch (e: Exception) {
                                        }

                                        // The remaining custom options are merged into the result,
                                        // so the list keeps the first extractor's video and gains
                                        // the custom extractor's other items.
                                        downloadDatas?.mergeFrom(customResult, true)
                                    }
                                }
                            }

                            // The sheet gets the detected source, or the extractor's own source
                            // when detection returned null.
                            extractDownloadUrlsBottomSheet?.siteInfo = (
                                itemWebSource ?: downloadExtractor.source
                            )
                            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("extractSuc_" + downloadExtractor.source.name, null)
                            break
                        }

                        // For SiteId.INSTAGRAM and SiteId.FACEBOOK sources, a result flagged
                        // needLogin ends the loop at once instead of trying later extractors.
                        if (arrayOf(
                                SiteId.INSTAGRAM.siteInfo.name,
                                SiteId.FACEBOOK.siteInfo.name
                            ).contains(itemWebSource?.name)
                        ) {
                            if (downloadDatas?.needLogin == true) {
                                needLogin = true
                                break
                            }
                        }

                        // Reached only when this extractor gave no options and no login stop; the
                        // failure is logged and the loop moves on.
                        val failEvent = Bundle()
                        failEvent.putString("item_url", sourceSet.url)
                        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent(
                            "extractFail_" + downloadExtractor.source.name,
                            failEvent
                        )
                    }

                    // A SiteId.TWITTER source with no options after every extractor is treated as
                    // needing login, even though no extractor set the flag.
                    if (downloadDatas == null || (downloadDatas?.downloadOptions?.size ?: 0) == 0) {
                        if (arrayOf(SiteId.TWITTER.siteInfo.name)
                                .contains(itemWebSource?.name)
                        ) {
                            needLogin = true
                        }
                    }
                }

                // Final cancellation check before the UI is touched on the main thread.
                ensureActive()

                withContext(Dispatchers.Main) {
                    if (needLogin) {
                        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("extractDownloadOptionsNeedLogin", null)

                        // The sheet first shows whatever was extracted, and a login prompt then
                        // opens on top of it.
                        if (arrayOf(
                                SiteId.INSTAGRAM.siteInfo.name,
                                SiteId.FACEBOOK.siteInfo.name,
                                SiteId.TWITTER.siteInfo.name
                            ).contains(itemWebSource?.name)
                        ) {
                            extractDownloadUrlsBottomSheet?.showInfo(downloadDatas)

                            // The SiteId.INSTAGRAM texts are the default; SiteId.FACEBOOK and
                            // SiteId.TWITTER sources replace them.
                            var loginTitle = getString(R.string.login_instagram)
                            var loginMessage = getString(R.string.login_instagram_popup_info)
                            if (itemWebSource == SiteId.FACEBOOK.siteInfo) {
                                loginTitle = getString(R.string.login_facebook)
                                loginMessage = getString(R.string.login_facebook_popup_info)
                            } else if (itemWebSource == SiteId.TWITTER.siteInfo) {
                                loginTitle = getString(R.string.login)
                                loginMessage = getString(R.string.login_twitter_popup_info)
                            }

                            val dialogContext = requireActivity() as AppCompatActivity
                            val positiveText = getString(R.string.login)
                            val negativeText = getString(R.string.cancel)
                            // One listener handles both buttons and tells them apart by the which
                            // argument.
                            val loginClickListener =
                                LoginDialogClickListener(this@DownloadFragment, itemWebSource)

                            val builder = AlertDialog.Builder(dialogContext)
                            builder.setTitle(loginTitle)
                            builder.setMessage(loginMessage)
                            builder.setPositiveButton(positiveText, loginClickListener)
                            builder.setNegativeButton(negativeText, loginClickListener)

                            val loginDialog = builder.create()
                            loginDialog.setCancelable(true)
                            loginDialog.show()
                        } else {
                            extractDownloadUrlsBottomSheet?.showInfo(downloadDatas)
                        }
                    } else {
                        extractDownloadUrlsBottomSheet?.showInfo(downloadDatas)
                    }
                }

                // Analytics run back on the IO thread after the sheet has been updated.
                if (downloadDatas != null && downloadDatas!!.downloadOptions.size >= 1) {
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("extractDownloadOptionsSuccess", null)
                } else {
                    val bundle = Bundle()
                    bundle.putString("item_url", url)
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent(
                        "extractDownloadOptionsFail",
                        bundle
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation raised by ensureActive arrives here, because kotlinx cancellation
                // extends java.util.concurrent.CancellationException on the JVM. It is logged
                // separately from real failures, and the sheet is not updated.
                ErrorLogger.log(e)
                AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("extractDOCancellationException", null)
            } catch (e: Exception) {
                // Other failures only log and report analytics; the sheet is not updated from this
                // branch.
                ErrorLogger.log(e)

                val bundle = Bundle()
                bundle.putString("item_url", url)
                bundle.putString("error_message", e.message.toString())
                AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("extractDownloadOptionsException", bundle)
            }
        }
    }

    /**
     * true is for calls that can happen while the view is hidden or gone (sheet dismissal,
     * download start), and false is for onViewCreated. When MREC is disabled the container is
     * hidden; otherwise the ad manager fills it, with mrecAdShowListener handling failure.
     */
    fun showMrec(ignorePurchaseState: Boolean = false) {
        if (ignorePurchaseState) {
            if (!this.isVisible) return
            if (binding == null) return
        }
        if (!AppConfig.isMrecEnabled()) {
            binding!!.mrecContainer.visibility = View.GONE

            return
        }

        binding!!.mrecContainer.visibility = View.VISIBLE

        activity?.let {
            val adManager = AppConfig.adManager

            if (adManager != null) {
                adManager.showMrecAd(
                    it,
                    binding!!.mrecContainer,
                    mrecAdShowListener
                )
            }
        }
    }


    /**
     * Triggers the same clipboard check as onResume.
     */
    @Suppress("DEPRECATION")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventAutoStartDownload(event: ExtractUrlEvent) {
        autoStartDownload()
    }

    /**
     * The premium state is checked again rather than assumed from the event, and the MREC is
     * hidden only while the fragment is visible.
     */
    @Suppress("DEPRECATION")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventEventPremiumBought(event: PremiumBoughtEvent) {
        try {
            if (this.isVisible) {
                if (PremiumManager.isPremium()) {
                    binding!!.mrecContainer.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    /**
     * Refreshes items from DownloadManager under its lock. After a 100 ms delay it redraws, closes
     * the options sheet, scrolls to the top and shows the MREC again. The delayed block runs after
     * the lock is released, and because the subscriber already runs on MAIN, runOnUiThread
     * executes immediately.
     */
    @Suppress("DEPRECATION")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadStart(event: EventDownloadStart) {
        activity?.runOnUiThread {
            try {
                synchronized(items) {
                    items.clear()
                    items.addAll(DownloadManager.downloadingItems())

                    if (this@DownloadFragment.isVisible && binding != null) {
                        Handler(Looper.getMainLooper()).postDelayed({
                            downloadingItemAdapter?.notifyDataSetChanged()

                            extractDownloadUrlsBottomSheet?.dismiss()

                            binding!!.recyclerViewDownloadingItems.scrollToPosition(
                                0
                            )

                            showMrec(true)
                        }, 100)
                    }
                }

            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }
    }

    /**
     * Updates one row's progress in place, matched by id. An id missing from items gives position
     * -1, and the resulting indexing exception is caught and logged.
     */
    @Suppress("DEPRECATION")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadProgress(event: EventDownloadProgress) {
        activity?.runOnUiThread {
            try {
                synchronized(items) {
                    // A cancelled download is not updated by position; the whole list is rebuilt
                    // from DownloadManager.
                    if (event.fileEntity.status != DownloadStatus.CANCELLED.status) {
                        val position = items.indexOfFirst {
                            it.id == event.fileEntity.id
                        }

                        // The list's own entity is updated, not event.fileEntity, because the
                        // adapter renders items.
                        items[position].progress = (
                            event.progress
                        )

                        if (this@DownloadFragment.isVisible && binding != null) {
                            downloadingItemAdapter?.notifyItemChanged(
                                position
                            )
                        }
                    } else {
                        items.clear()
                        items.addAll(DownloadManager.downloadingItems())

                        if (this@DownloadFragment.isVisible && binding != null) {
                            downloadingItemAdapter?.notifyDataSetChanged()
                        }
                    }
                }
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }

    }

    /**
     * Any other status updates one row in place by id. CANCELLED and DOWNLOADED rebuild the list
     * from DownloadManager.downloadingItems, so the list shows whatever DownloadManager still
     * reports.
     */
    @Suppress("DEPRECATION")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadStatusChanged(event: EventDownloadStatusChanged) {
        activity?.runOnUiThread {
            try {
                if (event.downloadStatusEnum.status != DownloadStatus.CANCELLED.status &&
                    event.downloadStatusEnum.status != DownloadStatus.DOWNLOADED.status
                ) {
                    synchronized(items) {
                        try {
                            val position = items.indexOfFirst {
                                it.id == event.fileEntity.id
                            }

                            items[position].status = (
                                event.downloadStatusEnum.status
                            )

                            if (this@DownloadFragment.isVisible && binding != null) {
                                downloadingItemAdapter?.notifyItemChanged(
                                    position
                                )
                            }
                        } catch (e: Exception) {
                            ErrorLogger.log(e)
                        }
                    }
                } else {
                    items.clear()
                    items.addAll(
                        DownloadManager.downloadingItems()
                    )

                    if (this@DownloadFragment.isVisible && binding != null) {
                        downloadingItemAdapter?.notifyDataSetChanged()
                    }
                }
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }
    }


    @Suppress("DEPRECATION")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventUpdateLastAutoPastedUrl(event: EventUpdateLastAutoPastedUrl) {
        lastAutoPastedUrl = event.url
    }


    /**
     * Forces extraction, so a running job for another URL is cancelled. The field is only updated
     * while the fragment is visible.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSetUrlAndExtract(urlEvent: EventSetUrlAndExtract) {
        this.url = urlEvent.url
        if (this.isVisible) {
            binding!!.editTextTweetUrl.setText(this.url)
        }
        performExtractDownloadUrls()
    }

    /**
     * Restores the typed text and then checks the clipboard each time the fragment resumes, so
     * returning with a new URL copied starts extraction.
     */
    override fun onResume() {
        super.onResume()

        if (!urlEditTextValue.isNullOrEmpty()) {
            binding!!.editTextTweetUrl.setText(urlEditTextValue)
        }

        autoStartDownload()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only request code 222 is handled; any other code is ignored.
        when (requestCode) {
            222 -> {
                var isAllGranted = true
                // Every result must be granted; an empty grantResults array counts as all granted.
                for (grantResult in grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) isAllGranted = false
                }

                if (isAllGranted) {
                    ViewUtils.showToast(
                        getString(R.string.text_storage_permission_granted), 1, context
                    )

                } else {
                    Toast.makeText(
                        context,
                        getString(R.string.please_allow_permission_for_download),
                        Toast.LENGTH_LONG
                    ).show()

                    // The toast always appears on denial, and the settings dialog is added only
                    // when shouldShowPermissionSettings returns true.
                    if (ViewUtils.shouldShowPermissionSettings(
                            requireActivity()
                        )
                    ) {
                        ViewUtils.showMessageDialog(
                            requireActivity(), "Allow File Permissions",
                            getString(R.string.please_allow_permission_for_download)
                        )
                    }
                }
            }
        }
    }
}
