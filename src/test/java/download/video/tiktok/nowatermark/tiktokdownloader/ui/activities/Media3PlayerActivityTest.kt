package download.video.tiktok.nowatermark.tiktokdownloader.ui.activities

import android.content.Intent
import androidx.media3.ui.PlayerView
import download.video.tiktok.nowatermark.tiktokdownloader.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The player screen: playback stops while the screen is not shown and goes on when it is back. */
@RunWith(RobolectricTestRunner::class)
class Media3PlayerActivityTest {
    @Test
    fun leavingTheScreenPausesAndComingBackPlays() {
        val intent = Intent(RuntimeEnvironment.getApplication(), Media3PlayerActivity::class.java)
            .putExtra("type", "uri").putExtra("uri", "file:///sdcard/clip.mp4")
        val controller = Robolectric.buildActivity(Media3PlayerActivity::class.java, intent).setup()
        val player = controller.get().findViewById<PlayerView>(R.id.media3PlayerView)!!.player!!
        assertEquals(true, player.playWhenReady)
        controller.pause().stop()
        assertEquals(false, player.playWhenReady)
        controller.restart().start().resume()
        assertEquals(true, player.playWhenReady)
        // A video paused by hand stays paused when the screen comes back.
        player.pause()
        controller.pause().stop().restart().start().resume()
        assertEquals(false, player.playWhenReady)
    }
}
