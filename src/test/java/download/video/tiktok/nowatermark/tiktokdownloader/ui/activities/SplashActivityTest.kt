/*
 * Tests SplashActivity's start-up against the local server, with remote config read from a
 * temporary JSON file named by a system property. An expired config is fetched and applied to
 * AppConfig and the preferences; an unexpired one is kept without fetching. With config off, the
 * splash opens MainActivity after three seconds, and unfinished downloads from the database are
 * queued again. setUp and tearDown reset the static AppConfig values, the download queue and the
 * property, because all of them outlive each test.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.activities

import android.os.Looper
import androidx.preference.PreferenceManager
import app.config.AppConfig
import app.data.DownloadEntity
import app.data.DownloadManager
import app.download.DownloadStatus
import app.testing.LocalServerTest
import com.google.firebase.remoteconfig.RemoteConfig
import download.video.tiktok.nowatermark.tiktokdownloader.data.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

class SplashActivityTest : LocalServerTest() {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val configFile = File.createTempFile("remote_config", ".json")
    /**
     * Kept so tearDown can put back the value an applied config replaces.
     */
    private val supportEmail = AppConfig.supportEmail

    @Before
    fun setUp() {
        // RemoteConfig reads its values from the file named by this property, here the empty temp
        // file until a test writes to it.
        System.setProperty(RemoteConfig.FILE_PROPERTY, configFile.path)
        AppConfig.remoteConfigEnabled = true
        AppConfig.NATIVE_AD_FREQUENCY = 0
        AppConfig.splashFinished = false
        // The queue is static; clearing it keeps downloads queued by earlier tests out of the
        // checks.
        DownloadManager.downloadQueue.clear()
    }

    @After
    fun tearDown() {
        System.clearProperty(RemoteConfig.FILE_PROPERTY)
        configFile.delete()
        AppConfig.NATIVE_AD_FREQUENCY = 0
        AppConfig.remoteConfigEnabled = true
        // Undoes what an applied config may have set: the TikTok extractor order, the orders
        // string and the contact addresses.
        AppConfig.sourceExtractors.remove("TIKTOK")
        AppConfig.EXTRACT_SOURCE_ORDERS_JSON_STR = "{}"
        AppConfig.CONTACT_EMAIL = ""
        AppConfig.supportEmail = supportEmail
        DownloadManager.downloadQueue.clear()
    }

    /** Starts the splash and runs the main looper until the config is ready and [done] holds. */
    private fun startSplash(done: () -> Boolean = { true }): SplashActivity {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        // Loops for up to 10 seconds, idling every 20 ms. It returns even after a timeout, so
        // callers assert what they need.
        while (!(activity.configsReady && done()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return activity
    }

    @Test
    fun theSplashOpensMainActivityAfterThreeSeconds() {
        // With remote config off, the config counts as ready without a fetch.
        AppConfig.remoteConfigEnabled = false
        val activity = startSplash()
        assertTrue(activity.configsReady)
        // Three seconds of looper time run the splash's delay until it starts MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(AppConfig.splashFinished)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anExpiredConfigIsFetchedAndApplied() {
        // extract_source_orders is a JSON string nested in the config; it maps TIKTOK to its
        // extractor order.
        configFile.writeText(
            """{"configs": {"native_ad_frequency": 7, "contact_email": "help@example.org",
               "extract_source_orders": "{\"TIKTOK\": \"MUSICALLYDOWN,TIKTOK\"}"}}"""
        )
        startSplash()
        assertEquals(7, AppConfig.NATIVE_AD_FREQUENCY)
        assertEquals("MUSICALLYDOWN,TIKTOK", AppConfig.getSourceExtractors("TIKTOK"))
        assertEquals("help@example.org", AppConfig.supportEmail)
        assertEquals(7, prefs.getInt("native_ad_frequency", 0))
        // The fetch time is stored; anUnexpiredConfigIsKeptAndNotFetched relies on this value
        // being recent.
        assertTrue(prefs.getLong("last_date_configs_read_from_firebase", 0L) > 0L)

        // The splash set a minimum fetch interval of configRefreshHours: a second fetch is not made.
        configFile.writeText("""{"configs": {"native_ad_frequency": 8}}""")
        val again = RemoteConfig.getInstance().fetchAndActivate()
        while (!again.isComplete) Thread.sleep(10)
        // A false result means nothing new was activated, and the stored config still holds 7.
        assertFalse(again.result)
        assertTrue(RemoteConfig.getInstance().readConfigJson().contains("\"native_ad_frequency\": 7"))
    }

    @Test
    fun anUnexpiredConfigIsKeptAndNotFetched() {
        // A fetch time of now makes the stored config unexpired, so the file's value 9 is never
        // read.
        prefs.edit().putInt("native_ad_frequency", 4)
            .putLong("last_date_configs_read_from_firebase", System.currentTimeMillis()).commit()
        configFile.writeText("""{"configs": {"native_ad_frequency": 9}}""")
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Ready right after setup, without looping the main looper, because nothing is fetched.
        assertTrue(activity.configsReady)
        assertEquals(4, AppConfig.NATIVE_AD_FREQUENCY)
    }

    @Test
    fun unfinishedDownloadsAreQueuedAgainAtStart() {
        AppConfig.remoteConfigEnabled = false
        val dao = AppDatabase.getInstance(context).downloadDao()
        val statuses = listOf(DownloadStatus.DOWNLOADING, DownloadStatus.PAUSED, DownloadStatus.DOWNLOADED)
        // createdAt takes the list index 0, 1, 2, so the three rows differ in creation time.
        val entities = statuses.mapIndexed { i, s -> DownloadEntity().apply { status = s.status; createdAt = i.toLong() } }
        // Runs on the IO dispatcher, because Room by default refuses database queries on the main
        // thread.
        runBlocking(Dispatchers.IO) { entities.forEach { dao.insert(it) } }

        // Recomputed on each call, so it reads the queue as it stands at that moment.
        val queued = { DownloadManager.downloadQueue.toList().associateBy { it.id } }
        startSplash { queued().keys.containsAll(listOf(entities[0].id, entities[1].id)) }
        assertTrue(queued().keys.containsAll(listOf(entities[0].id, entities[1].id)))
        // A row already downloaded is not queued again.
        assertFalse(queued().containsKey(entities[2].id))
        // The one that was downloading is queued as paused.
        assertEquals(DownloadStatus.PAUSED.status, queued()[entities[0].id]!!.status)
        // Removes the rows this test inserted.
        runBlocking(Dispatchers.IO) { entities.forEach { dao.delete(it) } }
    }
}
