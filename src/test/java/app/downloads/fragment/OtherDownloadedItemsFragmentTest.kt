/*
 * Drives the downloaded-files list fragment inside MainActivity under Robolectric. Records are
 * inserted straight into the app database, and files are written either to the app's private
 * folder or through a MediaStore provider that the test registers. The fragment posts its
 * background results to the main looper, so waitFor runs that looper and polls until a check
 * holds. The private-list test deletes a row through its confirm dialog. The public-list tests
 * call the row actions directly to check rename, move, redownload, unlock and share, mostly in
 * cases where the file operation cannot go ahead.
 */
package app.downloads.fragment

import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import app.data.DownloadEntity
import app.data.DownloadManager
import app.download.DownloadStatus
import app.download.MediaCategory
import app.download.utils.MediaUtils
import app.prefs.AppPreferences
import app.testing.FakeMediaStore
import app.testing.LocalServerTest
import com.facebook.appevents.AppEventsCommon
import com.google.firebase.analytics.FirebaseAnalytics
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.data.AppDatabase
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** The other generation's files list: it lists the private folder's records and its row deletes one. */
class OtherDownloadedItemsFragmentTest : LocalServerTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks AppDatabase for the instance tied to the current test
     * application.
     */
    private val dao get() = AppDatabase.getInstance(app).downloadDao()

    /**
     * Polls up to 200 times, running queued main-looper work before each check and sleeping 10 ms
     * after each miss, about two seconds of sleep in all; the final check after the loop fails the
     * test with timed out.
     */
    private fun waitFor(check: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        assertTrue("timed out", check())
    }

    @Test
    fun listsThePrivateFilesAndDeletesOneFromItsRow() {
        AppPreferences.init(app)
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics = FirebaseAnalytics.getInstance(app)
        // A 10-byte file in the private folder, which the delete must remove.
        val file = File(app.filesDir, "clip.mp4").apply { writeBytes(ByteArray(10)) }
        val entity = DownloadEntity().apply {
            // privateFlag 1 places the record in the private list that
            // DownloadedItemsFragment(true) shows below.
            status = DownloadStatus.DOWNLOADED.status; fileTypeId = MediaCategory.VIDEO.fileType.typeId
            title = "clip"; fileName = "clip.mp4"; filePath = file.absolutePath; privateFlag = 1; storageType = 1
        }
        // Blocks until the insert has finished, so the record exists before the fragment's first
        // load.
        runBlocking(Dispatchers.IO) { dao.insert(entity) }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = DownloadedItemsFragment(true)
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view_items)!!
        // items is filled on the main thread after a background load, so the test waits before
        // laying out the list.
        waitFor { fragment.items.size == 1 }
        // A RecyclerView creates no view holders until it is measured and laid out; without these
        // two calls, findViewHolderForAdapterPosition(0) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1280)
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.text_view_empty)!!.visibility)

        // The row's delete button asks first; Yes removes the file and its record.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imageViewDelete)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { fragment.items.isEmpty() }
        assertFalse(file.exists())
        // An empty result for downloaded records shows that the record was removed along with the
        // file.
        assertTrue(runBlocking(Dispatchers.IO) { dao.getFilesByStatus(DownloadStatus.DOWNLOADED.status, 1) }.isEmpty())
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.text_view_empty)!!.visibility)
    }

    /**
     * Type id of the video category, used for every record these tests insert.
     */
    private val video = MediaCategory.VIDEO.fileType.typeId

    /** One query over both folders, so a move that lands between two queries is not missed. */
    private fun stored(id: String) = runBlocking(Dispatchers.IO) { dao.getByStatuses(DownloadStatus.DOWNLOADED.status) }.find { it.id == id }

    /** A public list with one MediaStore-backed record; the row actions are called as its rows call them. */
    private fun publicList(media: FakeMediaStore, name: String, build: DownloadEntity.() -> Unit = {}): Pair<DownloadedItemsFragment, DownloadEntity> {
        AppPreferences.init(app)
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics = FirebaseAnalytics.getInstance(app)
        // Creates the MediaStore row through the content resolver, so it lands in whichever
        // provider the test registered for MediaStore.AUTHORITY; the row id is the URI's last path
        // segment.
        val uri = app.contentResolver.insert(MediaUtils.getExternalContentUri(video)!!, ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, name) })!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(ByteArray(10)) }
        val entity = DownloadEntity().apply {
            status = DownloadStatus.DOWNLOADED.status; fileTypeId = video; title = name; fileName = name
            // build() runs last, so any value a caller sets overrides these defaults.
            filePath = "Movies/Video Downloader/$name"; mediaId = uri.lastPathSegment!!.toLong(); build()
        }
        runBlocking(Dispatchers.IO) { dao.insert(entity) }
        // DownloadedItemsFragment(false) shows the public list, which holds the record just
        // inserted.
        val fragment = DownloadedItemsFragment(false)
        Robolectric.buildActivity(MainActivity::class.java).setup().get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        waitFor { fragment.items.size == 1 }
        // Returns the record as the fragment loaded it, not the inserted instance, so the actions
        // work on what the list holds.
        return fragment to fragment.items[0]
    }

    /**
     * Opens the rename dialog for position 0, types the new name and confirms, then runs the main
     * looper so work posted by the dialog takes place.
     */
    private fun rename(fragment: DownloadedItemsFragment, entity: DownloadEntity, name: String) {
        DownloadedItemActions(fragment).onRename(entity, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.editText)!!.setText(name)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun renameTakesTheNewNameScansTheOldPathAndKeepsThePathWhenTheDiskRefuses() {
        // Registering FakeMediaStore under MediaStore.AUTHORITY sends every content resolver call
        // for media URIs to it; the asserts read its rows.
        val media = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        val (fragment, entity) = publicList(media, "pasta night.mp4")

        // A public file is renamed through its MediaStore row; record and name take the new one.
        DownloadedItemActions(fragment).onRename(entity, 0)
        // The dialog offers the name without its extension; .mp4 is added back on save, as the
        // holiday.mp4 check below shows.
        assertEquals("pasta night", (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.editText)!!.text.toString())
        rename(fragment, entity, "holiday")
        assertEquals("holiday.mp4", media.rows[entity.mediaId]!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        waitFor { stored(entity.id)!!.let { it.fileName == "holiday.mp4" && it.filePath == "Movies/Video Downloader/holiday.mp4" } }
        // The media scanner is also handed the old path, not only the new one.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("Movies/Video Downloader/pasta night.mp4"))

        // A private file whose new name a folder holds stays where it is, and so does its record.
        val file = File(app.filesDir, "clip.mp4").apply { writeBytes(ByteArray(10)) }
        // A file inside makes new.mp4 a non-empty folder, so renaming clip.mp4 to new.mp4 cannot
        // take its place.
        File(app.filesDir, "new.mp4/inside").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1)) }
        val private = DownloadEntity().apply { status = DownloadStatus.DOWNLOADED.status; fileTypeId = video; fileName = "clip.mp4"; filePath = file.absolutePath; privateFlag = 1 }
        runBlocking(Dispatchers.IO) { dao.insert(private) }
        rename(fragment, private, "new")
        settle()
        // The unchanged filePath shows the record was not updated when the rename on disk failed.
        assertEquals(file.absolutePath, stored(private.id)!!.filePath)
    }

    @Test
    fun movesKeepTheFileWhenNoCopyCanBeWrittenAndUnlockClosesWhatItWrote() {
        val media = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        val (fragment, entity) = publicList(media, "clip.mp4")
        val actions = DownloadedItemActions(fragment)

        // A reload changes the list the adapter reads only on the main thread.
        fragment.loadItems()
        // Sleeps without running the main looper, so any reload result stays queued and items
        // still holds the loaded record.
        Thread.sleep(300)
        assertEquals(listOf(entity), fragment.items)

        // No stream for the MediaStore row: the row and the record stay.
        media.unreadable.add(entity.mediaId)
        actions.onMoveToPrivate(entity)
        settle()
        assertTrue(media.rows.containsKey(entity.mediaId))
        // privateFlag 0 means the record still belongs to the public list.
        assertEquals(0, stored(entity.id)!!.privateFlag)

        // Download again while a download of this file is queued and not failed: the file stays.
        val queued = DownloadEntity().apply { id = entity.id; filePath = entity.filePath; status = DownloadStatus.PAUSED.status }
        DownloadManager.downloadQueue.add(queued)
        try {
            actions.onRedownload(entity)
            waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.already_downloading_error) }
            assertTrue(media.rows.containsKey(entity.mediaId))
        } finally {
            DownloadManager.downloadQueue.remove(queued)
        }

        // Unlocking: with no new row the private file stays; with one, the stream written is closed.
        val file = File(app.filesDir, "secret.mp4").apply { writeBytes(ByteArray(10)) }
        val private = DownloadEntity().apply { status = DownloadStatus.DOWNLOADED.status; fileTypeId = video; fileName = "secret.mp4"; filePath = file.absolutePath; privateFlag = 1 }
        runBlocking(Dispatchers.IO) { dao.insert(private) }
        // With refuseInsert set, the fake creates no new row, so the private file has nowhere to
        // be copied.
        media.refuseInsert = true
        actions.onUnlockFile(private)
        settle()
        assertTrue(file.exists())
        assertEquals(1, stored(private.id)!!.privateFlag)
        media.refuseInsert = false
        actions.onUnlockFile(private)
        // Once an insert succeeds, the record turns public and takes the new row's mediaId, whose
        // bytes are then present.
        waitFor { stored(private.id)!!.privateFlag == 0 }
        assertNotNull(media.bytes(stored(private.id)!!.mediaId))
        // Every descriptor the fake opened must be closed after the copy.
        assertTrue(media.opened.none { it.fileDescriptor.valid() })

        // Below Q every file is shared through FileProvider, so the chooser grants read.
        // FileProvider keeps the roots it read for an earlier test's folders.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // SDK_INT is forced to 28 only around the share call and set back to 35 in finally, even
        // if the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            actions.onShare(DownloadEntity().apply { fileTypeId = video; filePath = file.absolutePath })
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        // The started activity's flags are masked with FLAG_GRANT_READ_URI_PERMISSION; a nonzero
        // result means read access was granted.
        assertTrue(shadowOf(fragment.requireActivity()).nextStartedActivity.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
