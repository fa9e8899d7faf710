package app.testing

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The app's start in Robolectric: the launcher intent opens SplashActivity, which hands over to
 * MainActivity; with -Dstart.share=<link> the link then arrives as a share intent. Each screen
 * shown is written as a PNG to target/screens (or -Dstart.screens=<folder>). Every request the app
 * makes goes to a local server (LocalServerTest), so the run never reaches the internet.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartAppRun : LocalServerTest() {
    private val screens = File(System.getProperty("start.screens") ?: "target/screens").apply { mkdirs() }

    @Test
    fun startTheApp() {
        val context = RuntimeEnvironment.getApplication()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        capture(splash.window.decorView, "1-splash")

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val share = System.getProperty("start.share")
        val intent = if (share.isNullOrEmpty()) next else Intent(next)
            .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        capture(main.window.decorView, "2-main")
        // A shared link ends in the options sheet (a dialog window of its own).
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { capture(it.window!!.decorView, "3-dialog") }
    }

    private fun capture(view: View, name: String) {
        val width = 720
        val height = 1280
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(File(screens, "$name.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
