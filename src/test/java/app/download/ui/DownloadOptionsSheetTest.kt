/*
 * Opens a DownloadOptionsSheet with one MP4 option in a Robolectric AppCompatActivity, taps that
 * row's download button and follows the download until its record is DOWNLOADED. The option's URL
 * is on media.example.com, yet the request reaches the mock server, where the test checks that the
 * Referer from the option's requestHeaders arrived with it. The download finishes on other
 * threads, so the test polls the stored status for up to about 10 s before reading
 * DownloadManager.downloadedItems.
 */
package app.download.ui

import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.data.DownloadEntity
import app.data.DownloadManager
import app.download.DownloadDatas
import app.download.DownloadOption
import app.download.DownloadStatus
import app.download.MediaCategory
import app.testing.FakeMediaStore
import app.testing.LocalServerTest
import com.facebook.appevents.AppEventsCommon
import com.google.firebase.analytics.FirebaseAnalytics
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.data.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Choosing an option in the sheet stores the download, fetches the file and records it done. The
 * MediaStore is app.testing.FakeMediaStore.
 */
class DownloadOptionsSheetTest : LocalServerTest() {
    /**
     * 64 KiB in which byte i is i mod 253.
     */
    private val bytes = ByteArray(64 * 1024) { (it % 253).toByte() }
    private lateinit var activity: AppCompatActivity
    private lateinit var media: FakeMediaStore
    private val dao by lazy { runBlocking(Dispatchers.IO) { AppDatabase.getInstance(activity).downloadDao() } }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
        media = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
    }

    @Test
    fun choosingAnOptionDownloadsTheServedFile() {
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        // The size passed equals bytes.size, and the Referer header is expected on the request.
        val option = DownloadOption("https://media.example.com/v/clip.mp4", "720p", MediaCategory.VIDEO.fileType, "mp4", "64 KB", bytes.size.toLong(),
            requestHeaders = JSONObject().put("Referer", "https://site.example.com/"))
        // The title becomes the stored entity's text, which is checked below.
        val datas = DownloadDatas("https://site.example.com/post/1", arrayListOf(option)).apply { title = "A clip"; isSuccess = true }

        val sheet = DownloadOptionsSheet(activity, null, null)
        sheet.showInfo(datas)
        // Runs whatever showInfo queued on the main looper before the list is read.
        shadowOf(Looper.getMainLooper()).idle()
        val list = sheet.downloadOptionsBinding.recyclerViewDownloadOptions
        // Without a measure and layout pass, the RecyclerView has no child rows to look up.
        layOut(list)
        // The row fits on the screen, and its download button shows.
        val button = list.getChildAt(0)!!.findViewById<ImageView>(R.id.imageViewDownload)!!
        assertTrue(list.getChildAt(0)!!.height < 300 && button.height > 0 && button.drawable != null)
        button.performClick()

        // The button starts work off the test thread, so the test waits for the stored status
        // instead of checking it at once.
        waitForStatus(DownloadStatus.DOWNLOADED)
        // The newest downloaded item is taken as the one this tap created.
        val entity = DownloadManager.downloadedItems.last()
        assertEquals("https://media.example.com/v/clip.mp4", entity.url)
        assertEquals("https://site.example.com/post/1", entity.pageUrl)
        assertEquals("A clip", entity.text)
        assertEquals("https://site.example.com/", server.takeRequest().getHeader("Referer"))
        assertArrayEquals(bytes, media.bytes(entity.mediaId))
        // A finished download no longer sits in the queue.
        assertEquals(null, DownloadManager.downloadQueue.find { it.id == entity.id })
    }

    private fun layOut(view: RecyclerView) {
        // Width is fixed at 1080 px and height capped at 1920 px, so the list takes the height of
        // its rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, 1080, view.measuredHeight)
    }

    private fun waitForStatus(status: DownloadStatus) {
        repeat(100) {
            // status(null) reads only the first stored row; the loop returns on a match, otherwise
            // sleeps 100 ms, for at most 100 tries.
            if (status(null) == status.status) return
            Thread.sleep(100)
        }
        throw AssertionError("no download reached $status")
    }

    /** The stored status of this download (or of any, for null), null when there is no record. */
    private fun status(entity: DownloadEntity?): Int? = runBlocking(Dispatchers.IO) {
        // Searches rows of every status; firstOrNull accepts any row when entity is null.
        dao.getByStatuses(*DownloadStatus.values().map { it.status }.toIntArray())
            ?.firstOrNull { entity == null || it.id == entity.id }?.status
    }
}
