/*
 * Lists the accounts that have stories in one horizontal list and shows search results in a
 * vertical list, using a session cookie kept in shared preferences. onCreateView inflates the
 * layout and builds the binding by view id. onViewCreated registers the login result handler,
 * removes ad placeholder rows from storyItems, attaches both adapters and then loads data.
 * loadUsersHasStory fetches on the IO scope and switches to the main thread to refill
 * usersWithStory, refresh the list or show the login dialog. A successful login result repeats the
 * load, and onDestroy cancels the IO scope.
 */
package app.veldatix

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.adapter.InstaUserAdapter
import app.adapter.StoryAdapter
import app.databinding.PlayerLayoutBinding
import app.download.DownloadDatas
import app.download.UrlItem
import app.downloader.InstagramApiExtractor
import android.view.inputmethod.EditorInfo
import com.facebook.appevents.AppEventsCommon
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.login_webviews.LoginInstagramWebViewActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.config.AppConfig
import app.prefs.AppPreferences
import app.logging.ErrorLogger

class VeldaTixFragment : Fragment(){

    lateinit var binding : PlayerLayoutBinding

    var instaRepository: InstagramApiExtractor? = null

    /**
     * scope is cancelled in onDestroy, but its coroutines can outlive the view; UI updates
     * therefore check isVisible first.
     */
    val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    private val mainDispatcher: CoroutineScope = CoroutineScope(Dispatchers.Main)
    var storyJob: Job? = null
    var storiesJob: Job? = null

    /**
     * The story adapter keeps a reference to this list, so the list is filled in place and the
     * adapter is notified rather than handed a new list. It is only changed inside
     * withContext(Dispatchers.Main).
     */
    private val usersWithStory : ArrayList<JSONObject> = ArrayList()

    /**
     * Backs the InstaUserAdapter and can hold rows flagged with for_native_ad, which onViewCreated
     * removes before the adapter is attached.
     */
    val storyItems: ArrayList<JSONObject> = ArrayList()

    var loginLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Starts empty, so getInstaCookie returns an empty string until a cookie has been read from
     * preferences.
     */
    private var sessionCookie : String = ""

    /**
     * Reads the stored username and then the cookie stored under a key built from it; for username
     * user1 the key is insta_account_cookie_user1. With no stored username the cached value is
     * returned unchanged.
     */
    fun getInstaCookie() : String {
        val sPref = AppPreferences.prefs
        val username = sPref.getString(
            "insta_account_username",
            null
        )
        if(username!=null) {
            val key = "insta_account_cookie_$username"
            val cookie = AppPreferences.prefs.getString(key, "")
            if (cookie != null) {
                sessionCookie = cookie
            }
        }
        return sessionCookie
    }


    fun loadUsersHasStory() {

        // Without a cookie no request is made; the user is asked to log in instead.
        if(getInstaCookie().isEmpty()) {
            showLoginDialog()
            return
        }

        if(usersWithStory.isEmpty() || usersWithStory.size < 1) {

            // The loading footer appears only while the list is still empty, so a refresh with
            // rows already on screen shows no footer. The finally block hides it again.
            binding.footerView.visibility = View.VISIBLE
        }

        scope.launch {
            var data: DownloadDatas? = null
            try {

                // If instaRepository is null, data stays null and the code goes straight to the
                // list refresh.
                data = instaRepository?.fetchStoriesTray(UrlItem("", getInstaCookie(), 4))
                if (data != null) {
                    if (data.needLogin) {
                        // User needs to login first; the dialog has to be built on the main thread.
                        withContext(Dispatchers.Main) {
                            showLoginDialog()
                        }
                    } else {
                        // read the users that have stories

                        var dataArray = data.extraDataJsonObj.optJSONArray("users_has_story")
                        // The list is cleared and refilled on the main thread, so the adapter
                        // never sees it half-built from the IO thread. If the array is absent, the
                        // previous rows stay.
                        if(dataArray!=null) withContext(Dispatchers.Main) {
                            usersWithStory.clear()
                            for (i in 0..< dataArray.length()) {
                                val item = dataArray.getJSONObject(i)
                                usersWithStory.add(item)
                            }
                            (binding.payload as RecyclerView).adapter?.notifyDataSetChanged()
                        }
                    }
                }

                // The isVisible check stops views from being touched once the fragment is no
                // longer shown, since the coroutine can run after that.
                withContext(Dispatchers.Main) {
                    if (isVisible) {
                        (binding.payload as RecyclerView).adapter?.notifyDataSetChanged()
                    }
                }
            } catch (e: Exception) {
                // Any failure is logged and swallowed, so the screen keeps its old rows. The
                // finally block still runs.
                ErrorLogger.log(e)
            } finally {
                // The footer is hidden after every outcome (rows loaded, login needed or error),
                // but only while the fragment is visible.
                withContext(Dispatchers.Main) {
                    if (isVisible) {
                        binding.footerView.visibility = View.GONE
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout is inflated without a parent, so the container passed in is not used for
        // layout parameters.
        val rootView = layoutInflater.inflate(R.layout.fragment_insta_stories, null, false)

        // Each lookup yields the id of the first child view the layout lacks.
        val missingId = run {
            val buttonLoginInstagram = ViewBindings.findChildViewById<AppCompatButton>(rootView, R.id.buttonLoginInstagram)
                ?: return@run R.id.buttonLoginInstagram
            val editTextQ = ViewBindings.findChildViewById<AppCompatEditText>(rootView, R.id.editTextQ)
                ?: return@run R.id.editTextQ
            val imageViewSearch = ViewBindings.findChildViewById<AppCompatImageView>(rootView, R.id.imageViewSearch)
                ?: return@run R.id.imageViewSearch
            val progressBar = ViewBindings.findChildViewById<ProgressBar>(rootView, R.id.progressBar)
                ?: return@run R.id.progressBar
            val recyclerViewSearchUsersResult = ViewBindings.findChildViewById<RecyclerView>(rootView, R.id.recyclerViewSearchUsersResult)
                ?: return@run R.id.recyclerViewSearchUsersResult
            val recyclerViewStories = ViewBindings.findChildViewById<RecyclerView>(rootView, R.id.recyclerViewStories)
                ?: return@run R.id.recyclerViewStories
            val relativeLayoutSearchInputContainer = ViewBindings.findChildViewById<RelativeLayout>(rootView, R.id.relativeLayoutSearchInputContainer)
                ?: return@run R.id.relativeLayoutSearchInputContainer
            val textViewUsersHasStoryLoading = ViewBindings.findChildViewById<AppCompatTextView>(rootView, R.id.textViewUsersHasStoryLoading)
                ?: return@run R.id.textViewUsersHasStoryLoading

            // binding is lateinit, so any use before this assignment throws
            // UninitializedPropertyAccessException.
            binding = PlayerLayoutBinding(
                rootView as ConstraintLayout,
                buttonLoginInstagram,
                editTextQ,
                imageViewSearch,
                progressBar,
                recyclerViewSearchUsersResult,
                recyclerViewStories,
                relativeLayoutSearchInputContainer,
                textViewUsersHasStoryLoading
            )

            return binding.root
        }

        // The resource name of the missing id is put into the message so the absent view can be
        // identified.
        throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(missingId))
    }

    override fun onResume() {
        super.onResume()
        binding.progressView.visibility = View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Only RESULT_OK reloads the story tray and switches the views to the logged-in state; any
        // other result is ignored.
        loginLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) {
                result ->
            if (result.resultCode == Activity.RESULT_OK) {
                loadUsersHasStory()
                updateLoginViews()
            }
        }

        // Remove native ad placeholder items from the list.

        if (storyItems.isNotEmpty()) {

            // Indexes are collected first and removed from the highest down, because each removal
            // shifts the later rows. With markers at 1 and 3, index 3 is removed first, then 1;
            // removing 1 first would move the old row 3 to index 2.
            storyItems.let {
                val iter = it.iterator()
                var index = 0
                val indexes = ArrayList<Int>()
                while (iter.hasNext()) {
                    val item = iter.next()
                    if (item.optString("for_native_ad", "")
                        == "__nativead__") {
                        indexes.add(index)
                    }
                    index++
                }

                for (i in indexes.size - 1 downTo 0) {
                    it.removeAt(indexes[i])
                }
            }
        }
        instaRepository = InstagramApiExtractor()
        binding.footerView.visibility = View.GONE
        binding.progressView.visibility = View.GONE
        // The application context is used for the layout manager; if activity is null here, null
        // is passed.
        val storiesLayoutManager =
            LinearLayoutManager(activity?.applicationContext, LinearLayoutManager.HORIZONTAL, false)
        (binding.payload as RecyclerView).layoutManager = storiesLayoutManager
        (binding.payload as RecyclerView).adapter = StoryAdapter(
            activity as AppCompatActivity
            , usersWithStory
            , StoryItemClickListener(this)
        )

        // The search result list shares storyItems with the adapter by reference, like the story
        // list does with usersWithStory.
        val usersLayoutManager =
            LinearLayoutManager(activity?.applicationContext, LinearLayoutManager.VERTICAL, false)
        (binding.overlay as RecyclerView).layoutManager = usersLayoutManager
        (binding.overlay as RecyclerView).adapter = InstaUserAdapter(
            activity as AppCompatActivity
            , storyItems
            , SearchUserItemListener(this)
        )

        // The two click listeners differ only in the integer passed. The search action on the
        // keyboard reuses the imageView click, and the editor listener returns true only for that
        // action so that other actions keep their default handling.
        binding.label.setOnClickListener(StoriesClickListener(this, 0))
        binding.imageView.setOnClickListener(StoriesClickListener(this, 1))
        (binding.divider as AppCompatEditText).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) binding.imageView.performClick(); actionId == EditorInfo.IME_ACTION_SEARCH }

        // Loading comes before the view toggle; without a cookie the load shows the login dialog
        // and updateLoginViews shows the login button.
        loadUsersHasStory()
        updateLoginViews()
        AppConfig.showAds(requireActivity(), true)
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    /**
     * A cancelled scope starts no new coroutines, so loads requested after this point do not run.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    /**
     * The login button and the content view are switched together, so exactly one of them is
     * visible, depending on whether a cookie is stored.
     */
    fun updateLoginViews() {
        if(getInstaCookie().isEmpty()) {
            binding.label.visibility = View.VISIBLE
            binding.contentView.visibility = View.GONE
        }
        else {
            binding.label.visibility = View.GONE
            binding.contentView.visibility = View.VISIBLE
        }
    }

    /**
     * Builds the dialog on the host activity, so it must be called on the main thread;
     * loadUsersHasStory switches there before calling it. Both buttons share one listener that
     * branches on which button was pressed.
     */
    fun showLoginDialog() {
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("storiesShowInstaLoginDialog", null)
        val hostActivity = requireActivity()
        val title = getString(R.string.login_instagram)
        val message = getString(R.string.login_instagram_popup_info)
        val positiveText: String? = getString(R.string.login)
        val negativeText: String? = getString(R.string.cancel)
        val appContext = hostActivity.applicationContext
        val listener = DialogInterface.OnClickListener {
                _,
                which ->

            if (which == DialogInterface.BUTTON_POSITIVE) {
                AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent(
                    "clickOkOpenInstaLoginWebView", null
                )

                // If the launcher is not yet registered, the positive button only logs the event
                // and opens nothing. Otherwise, the login activity's result reaches the handler
                // registered in onViewCreated.
                if(loginLauncher!=null) {
                    loginLauncher!!.launch(
                        Intent(
                            activity as MainActivity,
                            LoginInstagramWebViewActivity::class.java
                        )
                    )
                }
            } else {
                AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent(
                    "clickCancelOpenInstaLoginWebView", null
                )
            }
        }
        AlertDialog.Builder(hostActivity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveText ?: appContext.getString(R.string.yes), listener)
            .setNegativeButton(negativeText ?: appContext.getString(R.string.no), listener)
            .create()
            .show()
    }
}
