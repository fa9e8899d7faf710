/*
 * Opens the story viewer for a tapped story item. A tap shows the progress view and logs an
 * analytics event. It then fetches the story's reels media on the fragment's coroutine scope using
 * the Instagram cookie. The result goes into static fields of InstaStoryViewActivity before that
 * activity is started. Errors are logged, and the progress view is hidden at the end.
 */
package app.veldatix

import android.content.Intent
import android.view.View
import app.adapter.StoryAdapter
import app.download.UrlItem
import com.facebook.appevents.AppEventsCommon
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.insta.InstaStoryViewActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.logging.ErrorLogger
import org.json.JSONObject

class StoryItemClickListener (
    private val fragment : VeldaTixFragment
) : StoryAdapter.StoryClickListener {

    override fun onStoryClick(item: JSONObject) {

        fragment.binding.progressView.visibility = View.VISIBLE

        val firebaseAnalytics = AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics

        firebaseAnalytics.logEvent( "storiesClickStoryItem", null )

        // Cancelling the earlier job first means a quick second tap replaces the pending fetch, so
        // only the latest click can open the viewer.
        fragment.storyJob?.cancel()
        fragment.storyJob = fragment.scope.launch {

            try {
                // A null repository or null result skips everything below, and only the finally
                // block runs. A missing "id" or "reels_media" throws, and the catch handles it.
                val downloadDatas = fragment.instaRepository?.fetchReelsMedia(
                    UrlItem(
                        url = "",
                        cookie = fragment.getInstaCookie()
                    ),
                    item.getString("id")
                )

                downloadDatas?.let {
                    val reelsMedia = it.extraDataJsonObj.getJSONObject("reels_media")

                    InstaStoryViewActivity.reelsMedia = reelsMedia

                    // If "items" is absent, storyItems keeps its old contents and no activity
                    // starts.
                    reelsMedia.optJSONArray("items")?.also { items ->
                        InstaStoryViewActivity.storyItems.clear()

                        for (i in 0 ..< items.length()) {
                            InstaStoryViewActivity.storyItems.add(items.getJSONObject(i))
                        }

                        withContext(Dispatchers.Main) {

                            // Skips the launch if a newer tap cancelled this job during the switch
                            // to the main thread.
                            if ( isActive ) {
                                Intent(fragment.activity, InstaStoryViewActivity::class.java).also { activityIntent ->
                                    fragment.startActivity(activityIntent)
                                }
                            }
                        }
                    }
                }
            } catch ( e: Exception ) {
                ErrorLogger.log( e )

                val firebaseAnalytics = AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics

                firebaseAnalytics.logEvent( "storiesClickStoryItemExtractErr", null )

            } finally {
                // The view is touched on the main dispatcher, and only while the fragment is
                // visible.
                if (fragment.isVisible) {
                    withContext(Dispatchers.Main) {
                        fragment.binding.progressView.visibility = View.GONE
                    }
                }
            }
        }
    }
}
