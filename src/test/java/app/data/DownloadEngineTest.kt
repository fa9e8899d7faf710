/*
 * Runs DownloadManager against the mock server, with FakeMediaStore registered as the MediaStore
 * authority, then checks the stored bytes, the stored status and the queue. start inserts,
 * enqueues and resumes on an IO thread and blocks until resume returns; the tests read results
 * right after that, so by then each run has ended. StopOnce asks for a pause or a cancel at the
 * first progress report by adding the id to one of DownloadHelper's id lists. A later resume of a
 * paused entity continues from the bytes already written.
 */
package app.data

import android.provider.MediaStore
import app.download.DownloadStatus
import app.download.MediaCategory
import app.download.utils.MediaUtils
import app.testing.FakeMediaStore
import app.testing.LocalServerTest
import com.facebook.appevents.AppEventsCommon
import com.google.firebase.analytics.FirebaseAnalytics
import download.video.tiktok.nowatermark.tiktokdownloader.data.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** From Q on a download is written to a MediaStore row; here FakeMediaStore stands in for it. */
class DownloadEngineTest : LocalServerTest() {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Byte i is i mod 251, so the content repeats every 251 bytes and a chunk written at the wrong
     * offset differs from the original.
     */
    private val bytes = ByteArray(256 * 1024) { (it % 251).toByte() }
    private lateinit var media: FakeMediaStore
    /**
     * Lazy, so the database is opened on its first use, on an IO thread.
     */
    private val dao by lazy { runBlocking(Dispatchers.IO) { AppDatabase.getInstance(context).downloadDao() } }

    @Before
    fun setUp() {
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        // MediaStore URIs used by the downloads resolve to this provider, and media.bytes and
        // media.cursors read back what it holds.
        media = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
    }

    /**
     * Each entity points at /video.mp4 on the mock server and names its file after its own id.
     */
    private fun newEntity() = DownloadEntity().apply {
        url = server.url("/video.mp4").toString()
        fileName = "$id.mp4"
        saveDir = "Download/VideoDownloader"
        fileTypeId = MediaCategory.VIDEO.fileType.typeId
        status = DownloadStatus.WAITING.status
    }

    /**
     * Queues one response; the mock server answers requests in queue order, so each serve feeds
     * exactly one request.
     */
    private fun serve(body: ByteArray, code: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(Buffer().write(body)))

    /**
     * Searches rows of every status; null means the entity's record has been removed.
     */
    private fun stored(entity: DownloadEntity) =
        runBlocking(Dispatchers.IO) { dao.getByStatuses(*DownloadStatus.values().map { it.status }.toIntArray()) }
            ?.find { it.id == entity.id }

    /** Stores, queues and runs the download off the main thread, as the screens do. */
    private fun start(entity: DownloadEntity, listener: DownloadListener2? = null) = runBlocking(Dispatchers.IO) {
        dao.insert(entity)
        DownloadManager.enqueue(entity, false)
        DownloadManager.resume(context, entity, listener)
    }

    /** Asks for a pause (or cancel) at the first progress report, once. */
    private class StopOnce(val ids: MutableList<String>) : DownloadListener2 {
        var done = false
        override fun onProgress(fileEntity: DownloadEntity) {
            // Adding the id to the shared list is the request the engine acts on; done keeps later
            // progress reports from adding it again.
            if (!done) ids.add(fileEntity.id).also { done = true }
        }
    }

    @Test
    fun servedFileIsDownloadedAndRecorded() {
        serve(bytes)
        val entity = newEntity()
        start(entity)
        assertArrayEquals(bytes, media.bytes(entity.mediaId))
        assertEquals(DownloadStatus.DOWNLOADED.status, stored(entity)!!.status)
    }

    @Test
    fun pausedDownloadResumesWithRange() {
        serve(bytes)
        val entity = newEntity()
        val listener = StopOnce(DownloadHelper.pausedIds)
        // The first run stops after one progress report, leaving part of the file written.
        start(entity, listener)
        val partial = media.bytes(entity.mediaId)!!.size
        assertEquals(DownloadStatus.PAUSED.status, stored(entity)!!.status)
        assertTrue(partial > 0 && partial < bytes.size)

        // The second response carries only the missing tail, with status 206.
        serve(bytes.copyOfRange(partial, bytes.size), 206)
        runBlocking(Dispatchers.IO) { DownloadManager.resume(context, entity, listener) }
        server.takeRequest()
        // The first takeRequest is the original download; the second is the resume, which must ask
        // for bytes from partial onward, for example bytes=65536- if 65536 bytes were written.
        assertEquals("bytes=$partial-", server.takeRequest().getHeader("Range"))
        assertArrayEquals(bytes, media.bytes(entity.mediaId))
        assertEquals(DownloadStatus.DOWNLOADED.status, stored(entity)!!.status)
    }

    @Test
    fun aResumeAnsweredWithTheWholeFileStartsItOver() {
        serve(bytes)
        val entity = newEntity()
        val listener = StopOnce(DownloadHelper.pausedIds)
        start(entity, listener)
        serve(bytes)
        runBlocking(Dispatchers.IO) { DownloadManager.resume(context, entity, listener) }
        // The server answered the resume with a 200 and the whole file, so the stored bytes must
        // equal bytes and not the part followed by the whole.
        assertArrayEquals(bytes, media.bytes(entity.mediaId))
        assertEquals(DownloadStatus.DOWNLOADED.status, stored(entity)!!.status)
    }

    @Test
    fun aSecondResumeWhileTheFirstRunsDownloadsNothing() {
        serve(bytes)
        serve(bytes)
        val entity = newEntity()
        // A separate object with the same id and file name as the queued entity.
        val copy = newEntity().apply { id = entity.id; fileName = entity.fileName }
        // The queued entity is resumed through a copy; a resume asked for during its run returns.
        val again = object : DownloadListener2 {
            var asked = false
            override fun onProgress(fileEntity: DownloadEntity) {
                // Inside the first run's progress callback, a second resume of the same id must
                // return without sending a request.
                if (!asked) runBlocking { asked = true; DownloadManager.resume(context, copy, null) }
            }
        }
        runBlocking(Dispatchers.IO) {
            dao.insert(entity)
            DownloadManager.enqueue(entity, false)
            DownloadManager.resume(context, copy, again)
        }
        // Two responses were queued, but only one request may reach the server.
        assertEquals(1, server.requestCount)
        assertArrayEquals(bytes, media.bytes(entity.mediaId))
    }

    @Test
    fun cancelRemovesFileAndRecord() {
        serve(bytes)
        val entity = newEntity()
        start(entity, StopOnce(DownloadHelper.cancelledIds))
        assertNull(media.bytes(entity.mediaId))
        assertNull(stored(entity))
        // A cancel removes all three: the media bytes, the stored record and the queue entry.
        assertNull(DownloadManager.downloadQueue.find { it.id == entity.id })
    }

    @Test
    fun lookupsThatFindNoMediaRowCloseTheirCursor() {
        val video = MediaCategory.VIDEO.fileType.typeId
        assertNull(MediaUtils.queryMediaInfo(context, MediaUtils.getMediaUriWithId(video, 99)))
        assertNull(MediaUtils.queryMediaFileInfoByPath(context, "/sdcard/Movies/none.mp4", video))
        assertEquals(2, media.cursors.size)
        // Both lookups miss; FakeMediaStore records every cursor it hands out, and both cursors
        // must be closed.
        assertTrue(media.cursors.all { it.isClosed })
    }

    @Test
    fun httpErrorEndsFailed() {
        // Three 500 answers are queued, so any retries also meet errors.
        repeat(3) { respond("gone", 500) }
        val entity = newEntity()
        start(entity)
        assertEquals(DownloadStatus.FAILED.status, stored(entity)!!.status)
    }
}
