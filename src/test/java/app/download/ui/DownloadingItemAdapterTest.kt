/*
 * Drives a real download against the local server inside a Robolectric activity, presses buttons
 * on the first row of the active-downloads list, and checks what the engine and the fake media
 * store end up holding. setUp builds the activity, installs the fake MediaStore provider and
 * attaches the adapter to a RecyclerView over the shared items list. startSlow then inserts a
 * record, queues it and runs the download on its own thread, while a throttled body leaves time to
 * act. row() rebinds and lays out the list before each lookup, so every press sees the entity's
 * current state. The listener's pause and cancel only add ids to DownloadHelper sets, and the
 * tests join the download thread before asserting; resume calls DownloadManager.resume on the test
 * thread.
 */
package app.download.ui

import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.DownloadEntity
import app.data.DownloadHelper
import app.data.DownloadManager
import app.download.DownloadStatus
import app.download.MediaCategory
import app.testing.FakeMediaStore
import app.testing.LocalServerTest
import com.facebook.appevents.AppEventsCommon
import com.google.firebase.analytics.FirebaseAnalytics
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.data.AppDatabase
import download.video.tiktok.nowatermark.tiktokdownloader.ui.adapters.DownloadingItemAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import java.util.concurrent.TimeUnit

/**
 * The active-downloads row: its pause, resume and cancel buttons reach the matching callbacks, which
 * here drive the engine as the download tab does (pause and cancel by id, resume through the queue).
 */
class DownloadingItemAdapterTest : LocalServerTest() {
    /**
     * A 256 KiB payload (262144 bytes) whose values run 0..250 and repeat; since 16384 mod 251 is
     * 69, each 16 KiB chunk starts on a different value, so a wrong resume offset breaks
     * assertArrayEquals.
     */
    private val bytes = ByteArray(256 * 1024) { (it % 251).toByte() }
    private lateinit var media: FakeMediaStore
    /**
     * Lazy and fetched on the IO dispatcher; it is first touched inside a test, after setUp has
     * set activity, which getInstance needs as its context.
     */
    private val dao by lazy { runBlocking(Dispatchers.IO) { AppDatabase.getInstance(activity).downloadDao() } }
    private lateinit var activity: AppCompatActivity
    /**
     * The list the adapter shows; startSlow appends the test's entity, so child 0 of the list is
     * that entity's row.
     */
    private val items = ArrayList<DownloadEntity>()
    private lateinit var list: RecyclerView

    /**
     * The adapter calls these on row clicks; only resume, cancel and pause act, mirroring the
     * download tab.
     */
    private val actions = object : DownloadingItemAdapter.OnItemActionListener {
        override fun onCopyTitle(file: DownloadEntity, position: Int) {}
        override fun onImageClick(file: DownloadEntity, position: Int) {}
        override fun onDownloadAgain(file: DownloadEntity, position: Int) {}
        override fun onOpenInBrowser(file: DownloadEntity, position: Int) {}
        override fun onCopyLink(file: DownloadEntity, position: Int) {}
        // Blocks the clicking thread until resume returns, so by the time press() comes back the
        // second request has been served and the file completed.
        override fun onResume(file: DownloadEntity, position: Int) = runBlocking(Dispatchers.IO) { DownloadManager.resume(activity, file, null) }
        // Only marks the id; the download thread running the transfer is left to notice it, and
        // the test waits on that thread.
        override fun onCancel(file: DownloadEntity, position: Int) { DownloadHelper.cancelledIds.add(file.id) }
        override fun onPause(file: DownloadEntity, position: Int) { DownloadHelper.pausedIds.add(file.id) }
    }

    @Before
    fun setUp() {
        // The full lifecycle runs so the activity can serve as context for the database, the
        // adapter and the engine.
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The shared analytics wrapper gets an instance tied to this activity before any adapter
        // or engine code runs.
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
        // Registers the fake provider under MediaStore's authority, so downloaded bytes land in
        // memory and can be read back with media.bytes(mediaId).
        media = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        // Without a layout manager RecyclerView lays out no children, and getChildAt(0) in row()
        // would return null.
        list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        list.adapter = DownloadingItemAdapter(activity, items, actions)
    }

    /**
     * Duration is in milliseconds: 62000 ms is what the paused row shows as 01:02.
     */
    private fun newEntity() = DownloadEntity().apply {
        url = "https://media.example.com/video.mp4"
        title = "clip"
        duration = 62000
        fileName = "$id.mp4"
        saveDir = "Download/VideoDownloader"
        fileTypeId = MediaCategory.VIDEO.fileType.typeId
        status = DownloadStatus.WAITING.status
    }

    /** Starts the download in the background; the slow body leaves time to press a button. */
    private fun startSlow(entity: DownloadEntity): Thread {
        // Serves the 262144 bytes in 16384-byte chunks every 50 ms, which is 16 chunks or about
        // 800 ms, long enough to press a button mid-transfer.
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)).throttleBody(16 * 1024, 50, TimeUnit.MILLISECONDS))
        // The record must exist before the download starts so that status() can find it
        // afterwards.
        runBlocking(Dispatchers.IO) { dao.insert(entity) }
        DownloadManager.enqueue(entity, false)
        items.add(entity)
        // The returned thread is joined by the caller once a button has been pressed.
        return Thread { runBlocking { DownloadManager.resume(activity, entity, null) } }.apply { start() }
    }

    /** The first row, bound again to the current state. */
    private fun row(): View {
        // Rebinding here makes the row reflect the entity's progress and status as changed by the
        // download thread.
        list.adapter!!.notifyDataSetChanged()
        // Width exactly 1080 and height at most 1920; layout then uses the measured height, so the
        // child views get real sizes, which press() checks.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return list.getChildAt(0)!!
    }

    /**
     * Asserts the button is visible, has a height and shows a drawable before clicking, because
     * performClick would otherwise go through on a hidden or empty button.
     */
    private fun press(id: Int) {
        val button = row().findViewById<ImageView>(id)!!
        assertEquals(View.VISIBLE, button.visibility)
        assertTrue(button.height > 0 && button.drawable != null)
        button.performClick()
    }

    @Test
    fun pauseThenResumeContinuesWithRange() {
        val entity = newEntity()
        val download = startSlow(entity)
        // Busy-waits until the download thread reports progress, so the pause lands in the middle
        // of the transfer rather than before it.
        while (entity.progress == 0) Thread.sleep(10)
        press(R.id.imageViewPauseDownload)
        // Waits at most 10 s for the download to stop after it sees the paused id.
        download.join(10000)
        assertEquals(DownloadStatus.PAUSED.status, status(entity))
        // The paused row shows its percentage on a horizontal bar, and the duration (kept in ms).
        val bar = row().findViewById<ProgressBar>(R.id.progressBarDownload)!!
        // Strictly between 1 and 99 shows a determinate partial percentage, neither empty nor
        // complete.
        assertTrue(!bar.isIndeterminate && bar.progress in 1..99)
        assertEquals("01:02", row().findViewById<TextView>(R.id.textViewDuration)!!.text.toString())
        // The bytes stored so far; the resumed request must start exactly here.
        val partial = media.bytes(entity.mediaId)!!.size.toLong()

        // The second response is a 206 carrying only the tail, e.g. with partial = 65536 it serves
        // bytes 65536..262143.
        server.enqueue(MockResponse().setResponseCode(206).setBody(Buffer().write(bytes.copyOfRange(partial.toInt(), bytes.size))))
        press(R.id.imageViewResumeDownload)
        // Discards the first, original download request.
        server.takeRequest()
        // The resume request asks for an open-ended range starting at the stored size.
        assertEquals("bytes=$partial-", server.takeRequest().getHeader("Range"))
        // The appended tail must line up with the stored head to reproduce the whole payload.
        assertArrayEquals(bytes, media.bytes(entity.mediaId))
        assertEquals(DownloadStatus.DOWNLOADED.status, status(entity))
    }

    @Test
    fun cancelRemovesThePartialFile() {
        val entity = newEntity()
        val download = startSlow(entity)
        // Waits until at least one byte has been recorded, so cancel hits a file that already
        // holds partial data.
        while (entity.downloadedBytes == 0L) Thread.sleep(10)
        press(R.id.imageViewCancelDownload)
        download.join(10000)
        // Cancel leaves neither the stored bytes nor a database record behind.
        assertEquals(null, media.bytes(entity.mediaId))
        assertEquals(null, status(entity))
    }

    /** The stored status of this download (or of any, for null), null when there is no record. */
    private fun status(entity: DownloadEntity?): Int? = runBlocking(Dispatchers.IO) {
        // Queries every status value so that a record in any state is found; no rows, or no
        // matching id, yields null.
        dao.getByStatuses(*DownloadStatus.values().map { it.status }.toIntArray())
            ?.firstOrNull { entity == null || it.id == entity.id }?.status
    }
}
