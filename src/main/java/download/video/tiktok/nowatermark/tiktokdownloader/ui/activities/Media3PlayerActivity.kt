/*
 * Plays one video, reading "uri", "title", "url" and "type" string extras from the launching
 * intent and showing the title above the player. onCreate uses PLAYER_TYPE to choose between a
 * media3 ExoPlayer bound to a PlayerView and a platform VideoView driven by a MediaController, and
 * hides the other view. A type of "url" plays the url extra, and any other type parses the uri
 * extra. onStop pauses the ExoPlayer and onStart resumes it. releasePlayer frees whichever engine
 * is active and logs an analytics event; both the Up button and onDestroy call it.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.activities

import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.MediaController
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.ActivityMedia3PlayerBinding
import app.logging.ErrorLogger
import com.facebook.appevents.AppEventsCommon

class Media3PlayerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMedia3PlayerBinding
    /**
     * Non-null only from playWithMedia3 until releasePlayer; every use goes through ?., so calls
     * after release do nothing.
     */
    private var player: ExoPlayer? = null
    var mediaController: MediaController? = null
    /**
     * Read by both onCreate and releasePlayer: 1 selects ExoPlayer and any other value selects the
     * VideoView; both methods must agree, or the engine released is not the one started.
     */
    private val PLAYER_TYPE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMedia3PlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing extra and a null value both become an empty string, so the play methods never
        // see null.
        val uri: String = if (intent.extras != null && intent.hasExtra("uri")) {
            intent.extras?.getString("uri") ?: ""
        } else ""
        val title: String = if (intent.extras != null && intent.hasExtra("title")) {
            intent.extras?.getString("title") ?: ""
        } else ""
        val url: String = if (intent.extras != null && intent.hasExtra("url")) {
            intent.extras?.getString("url") ?: ""
        } else ""
        val type: String = if (intent.extras != null && intent.hasExtra("type")) {
            intent.extras?.getString("type") ?: ""
        } else ""

        binding.textViewVideoTitle.text = title

        if (PLAYER_TYPE == 1) {
            binding.media3PlayerView.visibility = View.VISIBLE
            binding.containerVideoView.visibility = View.GONE
            playWithMedia3(type, url, uri)
        } else {
            binding.media3PlayerView.visibility = View.GONE
            binding.containerVideoView.visibility = View.VISIBLE
            playWithClassic(type, url, uri)
        }
    }

    // Hides the system bars for fullscreen playback
    private fun hideSystemUi() {
        // Lets content draw behind the bars before they are hidden, so the PlayerView can fill the
        // space the bars leave.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, binding.media3PlayerView).let { controller ->
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // After finish, onDestroy calls releasePlayer again; player is null by then, so
                // the ExoPlayer calls are skipped.
                releasePlayer()
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    // Whether onStop paused a playing video, so that onStart plays it again.
    private var playingAtStop = false

    override fun onStart() {
        super.onStart()
        // Plays again what onStop paused; a video the user paused stays paused.
        if (playingAtStop) player?.play()
    }

    override fun onStop() {
        super.onStop()
        // Reads playWhenReady before pause sets it to false; a video the user had already paused
        // records false and stays paused when onStart runs.
        playingAtStop = player?.playWhenReady == true
        player?.pause()
    }

    fun playWithClassic(type: String, url: String, uriStr: String) {
        // The controller is attached only in the prepared callback, so its controls cannot act on
        // media that is not ready.
        mediaController = MediaController(this)
        mediaController?.setAnchorView(binding.videoViewPlayer)
        binding.videoViewPlayer.setOnPreparedListener {
            binding.videoViewPlayer.setMediaController(mediaController)
        }
        // Example: type "url" plays the url extra, while type "file" or an empty type plays
        // uriStr.
        if (type == "url") {
            binding.videoViewPlayer.setVideoURI(Uri.parse(url))
        } else {
            binding.videoViewPlayer.setVideoURI(Uri.parse(uriStr))
        }
        binding.videoViewPlayer.requestFocus()
        binding.videoViewPlayer.start()
    }

    fun playWithMedia3(type: String, url: String, uriStr: String) {
        // Built from the application context, so the player does not hold a reference to the
        // activity.
        player = ExoPlayer.Builder(applicationContext).build()
        binding.media3PlayerView.player = player
        val mediaItem = if (type == "url") {
            MediaItem.fromUri(url)
        } else {
            MediaItem.fromUri(Uri.parse(uriStr))
        }
        player?.apply {
            setMediaItem(mediaItem)
            // With playWhenReady set, playback starts on its own once prepare (the last call
            // below) has loaded the item.
            playWhenReady = true
        }
        binding.media3PlayerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener {
        })
        binding.media3PlayerView.requestFocus()
        player?.addListener(object : Player.Listener {
            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                super.onMediaMetadataChanged(mediaMetadata)
            }
        })
        player?.prepare()
    }

    private fun releasePlayer() {
        if (PLAYER_TYPE == 1) {
            // A failure in stop or release is logged instead of thrown, and player is set to null
            // in either case.
            try {
                player?.stop()
                player?.release()
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
            player = null
        } else {
            // Playback is stopped only if the VideoView is playing; a paused or unprepared
            // VideoView is left as it is.
            if (binding.videoViewPlayer.isPlaying) {
                if (mediaController?.isShowing() == true) {
                    mediaController?.hide()
                }
                binding.videoViewPlayer.stopPlayback()
            }
        }
        // Logged on every call and for either engine, so the Up button followed by onDestroy logs
        // the event twice.
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("backpressMedia3PlayVideo", null)
    }

}
