/*
 * Click listener used for two different controls on the fragment, chosen by mode. The search
 * branch takes the text from binding.divider, scrolls binding.overlay back to the top and hides
 * the keyboard. With no stored cookie it then shows the login dialog; otherwise it shows the
 * progress view and runs searchInstaUsers in the fragment's scope. The search event is logged with
 * its text on both paths.
 */
package app.veldatix

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import app.download.utils.ViewUtils
import com.facebook.appevents.AppEventsCommon
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.login_webviews.LoginInstagramWebViewActivity
import kotlinx.coroutines.launch

class StoriesClickListener(
    private val fragment: VeldaTixFragment,
    private val mode: Int
) : View.OnClickListener {

    // mode 0 handles the Instagram login button, any other value the user search
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("storiesClickLoginInstagram", null)
                // If loginLauncher is null, the safe call skips the launch and the tap does
                // nothing beyond the analytics event.
                fragment.loginLauncher?.launch(Intent(fragment.activity as MainActivity, LoginInstagramWebViewActivity::class.java))
            }
            else -> {
                val searchText = (fragment.binding.divider as AppCompatEditText).text.toString()
                // Empty text ends the click here, with no search, dialog or analytics event.
                if (searchText.isNotEmpty()) {
                    (fragment.binding.overlay as RecyclerView).scrollToPosition(0)
                    fragment.activity?.let {
                        ViewUtils.hideKeyboard(
                            it,
                            fragment.binding.divider
                        )
                    }
                    // An empty cookie is taken as not logged in, so the login dialog is shown
                    // instead of starting a search.
                    if (fragment.getInstaCookie().isEmpty()) {
                        fragment.showLoginDialog()
                    } else {
                        // This listener only shows the progress view and never hides it.
                        fragment.binding.progressView.visibility = View.VISIBLE
                        fragment.scope.launch {
                            fragment.searchInstaUsers(searchText)
                        }
                    }
                    val bundle = Bundle().apply {
                        putString("search_text", searchText)
                    }
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("storiesSearchUser", bundle)
                }
            }
        }
    }
}
