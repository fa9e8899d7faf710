/*
 * Plays a story list held in shared static state. Callers fill reelsMedia and storyItems, then
 * start the activity. onCreate checks for an empty list, sizes the segmented bar, and shows item
 * 0. The bar's onPage drives showItem and its onFinished closes the screen. The bar's running
 * state also acts as the pause flag for both togglePause and onPause. The options sheet's
 * dismissal resumes playback through resumeStory.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.insta

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import app.databinding.PlayerLayoutBinding
import app.download.ui.DownloadOptionsSheet
import app.download.utils.DownloadUtils
import app.listener.DownloadListener
import com.bumptech.glide.Glide
import com.facebook.appevents.AppEventsCommon
import download.video.tiktok.nowatermark.tiktokdownloader.R
import org.json.JSONObject
import pt.tornelas.segmentedprogressbar.SegmentedProgressBar
import pt.tornelas.segmentedprogressbar.SegmentedProgressBarListener
import ui.story.listeners.StoryControlClickListener
import ui.story.listeners.StoryMediaPreparedListener
import ui.story.listeners.StoryVideoErrorListener

/**
 * Shows the stories the tray or the user search put into reelsMedia/storyItems, one segment of the
 * bar per item: images for five seconds, videos for their length. Close, previous, next and the
 * download of the shown item go through StoryControlClickListener; a tap on the story pauses or
 * resumes it.
 */
class InstaStoryViewActivity : AppCompatActivity() {

    /**
     * Built by hand in onCreate; the code uses payload as the image, footerView as the VideoView
     * and contentView as the segmented bar.
     */
    lateinit var binding: PlayerLayoutBinding

    /**
     * Created in onCreate with optionsHelper as its listener, so that field must exist first.
     */
    @JvmField
    var optionsSheet: DownloadOptionsSheet? = null

    /** The sheet's callback: once the sheet is gone, the shown story goes on. */
    @JvmField
    var optionsHelper: DownloadListener? = null

    /** The item on screen and what it is. */
    @JvmField
    var itemJson: JSONObject? = null
    /**
     * True when the shown item has a non-empty "video_versions" array. It decides whether
     * resumeStory also restarts the VideoView.
     */
    @JvmField
    var isVideo = false
    /**
     * Read from reelsMedia.user.username; it is "" when any level of that is missing.
     */
    @JvmField
    var username = ""

    /**
     * Sent as the Cookie header of every video request in showItem.
     */
    fun getCookie(): String = DownloadUtils.getInstagramCookie()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rootView = layoutInflater.inflate(R.layout.activity_insta_story_view, null, false)
        // Each view is looked up by id and forced with !!, so a layout missing any of these ids
        // throws here.
        binding = PlayerLayoutBinding(
            rootView as ConstraintLayout,
            ViewBindings.findChildViewById<AppCompatButton>(rootView, R.id.buttonDownload)!!,
            ViewBindings.findChildViewById<AppCompatImageView>(rootView, R.id.imageViewClose)!!,
            ViewBindings.findChildViewById<AppCompatImageView>(rootView, R.id.imageViewNext)!!,
            ViewBindings.findChildViewById<AppCompatImageView>(rootView, R.id.imageViewPrevious)!!,
            ViewBindings.findChildViewById<AppCompatImageView>(rootView, R.id.imageViewStory)!!,
            ViewBindings.findChildViewById<ProgressBar>(rootView, R.id.progressBar)!!,
            ViewBindings.findChildViewById<SegmentedProgressBar>(rootView, R.id.segmentedProgressBar)!!,
            ViewBindings.findChildViewById<VideoView>(rootView, R.id.videoView)!!
        )
        setContentView(binding.root)
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("openScreenStoryActivity", null)

        // A null reelsMedia or a missing user falls through to "".
        username = reelsMedia?.optJSONObject("user")?.optString("username", "") ?: ""
        // Created before the sheet because the sheet constructor takes it.
        optionsHelper = object : DownloadListener() {
            override fun onSheetDismissed() = resumeStory()
        }
        optionsSheet = DownloadOptionsSheet(this, null, optionsHelper)

        binding.imageView.setOnClickListener(StoryControlClickListener(this, 0))
        binding.overlay.setOnClickListener(StoryControlClickListener(this, 1))
        binding.divider.setOnClickListener(StoryControlClickListener(this, 2))
        binding.label.setOnClickListener(StoryControlClickListener(this, 3))
        (binding.payload as View).setOnClickListener { togglePause() }
        binding.footerView.setOnClickListener { togglePause() }

        val videoView = binding.footerView as VideoView
        // Both video listeners are set once here and serve every item that showItem loads later.
        videoView.setOnErrorListener(StoryVideoErrorListener(this))
        videoView.setOnPreparedListener(StoryMediaPreparedListener(this, 0))

        // An empty list finishes before the bar is set up; otherwise showItem(0) would throw on
        // storyItems[0].
        if (storyItems.isEmpty()) {
            Toast.makeText(applicationContext, getString(R.string.no_story_found), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val bar = binding.contentView as SegmentedProgressBar
        // One segment per item, so with 4 items onPage hands out indices 0 to 3.
        bar.segmentCount = storyItems.size
        bar.listener = object : SegmentedProgressBarListener {
            override fun onPage(oldPageIndex: Int, newPageIndex: Int) = showItem(newPageIndex)
            override fun onFinished() = finish()
        }
        showItem(0)
    }

    /** Puts item [index] on screen: a video is loaded and starts when prepared, an image at once. */
    fun showItem(index: Int) {
        // index comes from 0 or the bar's onPage; it must lie inside storyItems.
        val item = storyItems[index]
        val bar = binding.contentView as SegmentedProgressBar
        val videoView = binding.footerView as VideoView
        val image = binding.payload as AppCompatImageView
        itemJson = item
        // A missing or empty "video_versions" gives 0, so the item counts as an image.
        isVideo = (item.optJSONArray("video_versions")?.length() ?: 0) > 0
        // The bar is paused and the previous video stopped before the new item loads, so the old
        // timing does not run on into it.
        bar.pause()
        videoView.stopPlayback()
        binding.progressView.visibility = View.VISIBLE
        // The URL is the first image candidate's; any missing level yields "". A video item also
        // loads this image as its still.
        val imageUrl = item.optJSONObject("image_versions2")?.optJSONArray("candidates")
            ?.optJSONObject(0)?.optString("url", "") ?: ""
        Glide.with(this).load(imageUrl).into(image)
        if (isVideo) {
            // The segment lasts as long as the video: "video_duration" 7.5 gives 7500 ms, and a
            // missing value gives 5000 ms. The bar is left paused and the progress view shown.
            bar.timePerSegmentMs = (item.optDouble("video_duration", 5.0) * 1000).toLong()
            videoView.visibility = View.VISIBLE
            // Safe to use get here because isVideo proved the array non-empty. A missing "url"
            // still throws JSONException.
            val url = item.getJSONArray("video_versions").getJSONObject(0).getString("url")
            videoView.setVideoURI(Uri.parse(url), mapOf("Cookie" to getCookie()))
        } else {
            // An image item hides the video and the progress view, then starts its 5000 ms segment
            // at once.
            bar.timePerSegmentMs = 5000L
            videoView.visibility = View.GONE
            binding.progressView.visibility = View.GONE
            bar.start()
        }
    }

    /**
     * bar.isRunning is the only pause state. A running bar pauses together with the video; a
     * stopped one resumes through resumeStory.
     */
    fun togglePause() {
        val bar = binding.contentView as SegmentedProgressBar
        if (bar.isRunning) {
            bar.pause()
            (binding.footerView as VideoView).pause()
        } else {
            resumeStory()
        }
    }

    /**
     * The VideoView is started only for video items, because for an image item it is stopped and
     * hidden.
     */
    fun resumeStory() {
        if (isVideo) (binding.footerView as VideoView).start()
        (binding.contentView as SegmentedProgressBar).start()
    }

    /**
     * Pausing here freezes both the bar and the video. Nothing in this class restarts them on
     * return; a tap or the sheet's dismissal does.
     */
    override fun onPause() {
        super.onPause()
        (binding.contentView as SegmentedProgressBar).pause()
        (binding.footerView as VideoView).pause()
    }

    companion object {
        /** Filled by the stories tray and the user search right before they start this screen. */
        @JvmField
        var reelsMedia: JSONObject? = null
        /**
         * A single list shared by every instance. The reference is fixed, so callers clear and
         * refill it rather than replace it.
         */
        @JvmField
        val storyItems = ArrayList<JSONObject>()
    }
}
