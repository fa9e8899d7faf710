/*
 * Handles a tap on a user in the search results by opening that user's stories. It shows the
 * progress view, cancels any earlier stories job and starts a new one on the fragment's scope. The
 * job fetches the user's reels media and copies it into static fields on InstaStoryViewActivity.
 * Only after that does it start the activity on the main thread. Any failure is logged and shows a
 * no-story toast, and the progress view is hidden in every case.
 */
package app.veldatix

import android.view.View
import android.widget.Toast
import app.adapter.InstaUserAdapter
import app.download.UrlItem
import com.facebook.appevents.AppEventsCommon
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.insta.InstaStoryViewActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.logging.ErrorLogger
import android.content.Intent

class SearchUserItemListener(private val fragment: VeldaTixFragment) : InstaUserAdapter.UserClickListener {

    override fun onUserClick(json: JSONObject) {
        fragment.binding.progressView.visibility = View.VISIBLE
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("storiesClickSearchUsrItem", null)
        // Cancelling the previous job means an older, slower fetch cannot refill the shared story
        // list or open the viewer after a newer tap.
        fragment.storiesJob?.cancel()
        fragment.storiesJob = fragment.scope.launch {
            try {
                fragment.instaRepository?.let {
                    val urlItem = UrlItem("", fragment.getInstaCookie(), 4)
                    // The user id is read from "user" and then "pk"; if either key is missing, a
                    // JSONException goes to the catch below.
                    val result = it.fetchReelsMedia(urlItem, json.getJSONObject("user").getString("pk"))
                    result?.let { itResult ->
                        val obj = itResult.extraDataJsonObj.getJSONObject("reels_media")
                        InstaStoryViewActivity.reelsMedia = obj
                        val jsonArray = obj.optJSONArray("items")
                        // When "items" is absent, no viewer opens and no toast is shown, but the
                        // finally block still hides the progress view.
                        if (jsonArray != null) {
                            // The static list is cleared first so the viewer sees only this user's
                            // items and not those from an earlier tap.
                            InstaStoryViewActivity.storyItems.clear()
                            for (x in 0 until jsonArray.length()) {
                                val videoObj = jsonArray.getJSONObject(x)
                                InstaStoryViewActivity.storyItems.add(videoObj)
                            }
                            withContext(Dispatchers.Main) {
                                // This skips opening the viewer if the job was cancelled while the
                                // items were being copied, for example by a newer tap.
                                if (isActive) {
                                    val intent = Intent(fragment.activity, InstaStoryViewActivity::class.java)
                                    fragment.startActivity(intent)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                ErrorLogger.log(e)
                AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("storiesClickSearchUsrItemExtractErr", null)
                if (fragment.isVisible) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(fragment.activity?.applicationContext, fragment.getString(R.string.no_story_found), Toast.LENGTH_SHORT).show()
                    }
                }
            } finally {
                // The finally block runs on success, error and cancellation.
                if (fragment.isVisible) {
                    withContext(Dispatchers.Main) {
                        fragment.binding.progressView.visibility = View.GONE
                    }
                }
            }
        }
    }
}
