/*
 * Robolectric tests for the downloaded-files list, shown in MainActivity's files tab and in
 * PrivateFolderDownloadedFilesActivity, and for the private folder's PIN screen. Each test writes
 * DownloadEntity records through the app database's DAO. For public files it also inserts rows and
 * bytes into FakeMediaStore, which is registered as the MediaStore provider. It opens a list,
 * waits until the adapter shows the records, and fires row actions through the row's popup menu or
 * its buttons. Results are read back from the stored record, the provider's rows and bytes, and
 * the files on disk, so each action is checked on file and record together.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.content.ClipboardManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.content.DialogInterface
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.EditText
import android.widget.TextView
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
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.PrivateFolderDownloadedFilesActivity
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.PrivateFolderLoginActivity
import download.video.tiktok.nowatermark.tiktokdownloader.utils.AdSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * The files tab and the private folder: the list shows the downloaded records, and its row actions
 * (rename, move to the private folder, move out, delete) change the file and the record together;
 * the private folder opens only with the right PIN.
 */
class DownloadedItemsFragmentTest : LocalServerTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Fetched again on each use through AppDatabase.getInstance, so every call goes to the same
     * database for the Robolectric application.
     */
    private val dao get() = AppDatabase.getInstance(app).downloadDao()
    private lateinit var media: FakeMediaStore
    /**
     * The video category's type id. It serves as the records' fileTypeId, picks the MediaStore
     * collection, and names the private folder.
     */
    private val video = MediaCategory.VIDEO.fileType.typeId

    @Before
    fun setUp() {
        AppPreferences.init(app)
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics = FirebaseAnalytics.getInstance(app)
        // Registers FakeMediaStore under MediaStore.AUTHORITY, so content resolver calls on
        // MediaStore URIs reach it and the tests can read its rows and bytes afterwards.
        media = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
    }

    /**
     * Fills the defaults of a downloaded video, lets the caller override them, and inserts the
     * record. runBlocking on Dispatchers.IO waits for the insert, so the record exists before any
     * list loads. apply returns the entity, so callers keep its id.
     */
    private fun record(build: DownloadEntity.() -> Unit) = DownloadEntity().apply {
        status = DownloadStatus.DOWNLOADED.status; fileTypeId = video; title = "clip"; fileName = "clip.mp4"
        build()
        runBlocking(Dispatchers.IO) { dao.insert(this@apply) }
    }

    /**
     * Searches only records with the DOWNLOADED status, so it returns null once a record is
     * deleted or its status changes.
     */
    private fun stored(id: String) = runBlocking(Dispatchers.IO) { dao.getByStatuses(DownloadStatus.DOWNLOADED.status).find { it.id == id } }

    /** Lets the list's IO work and its main-thread updates run until the check holds. */
    private fun waitFor(check: () -> Boolean) {
        // Up to 200 rounds with 10 ms sleeps. Unlike the download tab's helper, it ends by
        // asserting the check, so a timeout fails here with "timed out".
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        assertTrue("timed out", check())
    }

    /** Lets background work run where no check shows that it has ended. */
    private fun list(fragment: DownloadedItemsFragment) = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view_items)!!
        .apply { measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY)); layout(0, 0, 720, 1280) }

    private fun rowMenu(fragment: DownloadedItemsFragment, item: Int) {
        // Always opens the menu of the row at position 0.
        list(fragment).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imageViewPopupMenu)!!.performClick()
        // The row's menu (an AppCompat PopupMenu) shows its visible items in a popup list.
        val menuList = listIn(shadowOf(app).latestPopupWindow.contentView)!!
        // The position is found by item id because the list holds only visible items. first throws
        // if the item is not shown for this row.
        val position = (0 until menuList.adapter.count).first { (menuList.adapter.getItem(it) as MenuItem).itemId == item }
        menuList.performItemClick(menuList, position, menuList.adapter.getItemId(position))
    }

    private fun row(fragment: DownloadedItemsFragment) = list(fragment).findViewHolderForAdapterPosition(0)!!.itemView

    private fun insertMedia(typeId: Int, name: String, bytes: ByteArray): Long {
        // Inserts a row named name into the collection for typeId and writes the bytes through its
        // URI. The returned id is the URI's last segment, the key of media.rows.
        val uri = app.contentResolver.insert(MediaUtils.getExternalContentUri(typeId)!!, ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, name) })!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        return uri.lastPathSegment!!.toLong()
    }

    private fun filesTab(): DownloadedItemsFragment {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the downloaded tab's item switches fragments. Idling runs the transaction, and
        // single() fails unless exactly one such fragment exists.
        main.binding.bottomNavigationView.selectedItemId = R.id.navigation_downloaded
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.fragments.filterIsInstance<DownloadedItemsFragment>().single()
    }

    /**
     * Searches depth first and returns the first ListView found, or null when there is none.
     */
    private fun listIn(view: View): ListView? = view as? ListView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { listIn(group.getChildAt(it)) } }

    private fun privateList(): DownloadedItemsFragment {
        val activity = Robolectric.buildActivity(PrivateFolderDownloadedFilesActivity::class.java).setup().get()
        // In the private folder activity the list is the fragment placed in
        // frameLayoutPrivateFiles.
        return activity.supportFragmentManager.findFragmentById(R.id.frameLayoutPrivateFiles) as DownloadedItemsFragment
    }

    @Test
    fun theFilesTabListsRenamesAndMovesToThePrivateFolder() {
        // 100 bytes, each 7, so the moved file's length can be checked later.
        val mediaId = insertMedia(video, "pasta night.mp4", ByteArray(100) { 7 })
        val entity = record { this.mediaId = mediaId; fileName = "pasta night.mp4"; filePath = "Movies/Video Downloader/pasta night.mp4"; duration = 14000 }

        val fragment = filesTab()
        waitFor { list(fragment).adapter!!.itemCount == 1 }
        // The empty-state text is gone once a record shows. The row then shows the duration 14000
        // ms as 14 seconds, "00:14".
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.text_view_empty)!!.visibility)
        // The record keeps milliseconds.
        assertEquals("00:14", row(fragment).findViewById<TextView>(R.id.textViewDuration)!!.text.toString())

        // Rename: the box opens with the name, and the file, its MediaStore row, the record and the list take the new one.
        rowMenu(fragment, R.id.action_rename)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The box shows the name without its extension: "pasta night" from "pasta night.mp4".
        assertEquals("pasta night", dialog.findViewById<EditText>(R.id.editText)!!.text.toString())
        dialog.findViewById<EditText>(R.id.editText)!!.setText("holiday")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The extension is kept: typing "holiday" gives "holiday.mp4" as the MediaStore
        // DISPLAY_NAME.
        assertEquals("holiday.mp4", media.rows[mediaId]!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // The record's filePath keeps its folder and takes the new last segment, and fileName
        // changes to match.
        waitFor { stored(entity.id)!!.filePath == "Movies/Video Downloader/holiday.mp4" && stored(entity.id)!!.fileName == "holiday.mp4" }
        assertEquals("holiday.mp4", row(fragment).findViewById<TextView>(R.id.textViewTitle)!!.text.toString())

        // Move to the private folder: the bytes leave the MediaStore for the private file.
        rowMenu(fragment, R.id.action_remove_watermark)
        // The record turns private, and the files tab, which lists public records here, drops it
        // to zero rows.
        waitFor { stored(entity.id)!!.privateFlag == 1 && list(fragment).adapter!!.itemCount == 0 }
        val moved = stored(entity.id)!!
        // The MediaStore row is deleted and the new file under the private folder holds all 100
        // bytes.
        assertFalse(media.rows.containsKey(mediaId))
        assertEquals(100L, File(moved.filePath).length())
        assertTrue(moved.filePath.startsWith(AdSettings.privateFolderFor(app, video)))
    }

    @Test
    fun rowActionsShareAudioCopyTheCaptionKeepUnexpiredLinksAndDownloadAgain() {
        val audio = MediaCategory.AUDIO.fileType.typeId
        val mediaId = insertMedia(audio, "song.mp3", ByteArray(10))
        // x-expires is one hour ahead in epoch seconds, so this link counts as unexpired.
        val link = "https://v16.tiktok.com/song.mp3?x-expires=${System.currentTimeMillis() / 1000 + 3600}"
        val entity = record { fileTypeId = audio; this.mediaId = mediaId; fileName = "song.mp3"; filePath = "Music/Video Downloader/song.mp3"
            mimeType = "audio/mpeg"; url = link; text = "my caption" }
        // x-expires=1000 lies long in the past. createdAt = 0 sets this record apart from the
        // first.
        val expired = record { url = "https://v16.tiktok.com/old.mp4?x-expires=1000"; createdAt = 0 }

        val fragment = filesTab()
        waitFor { list(fragment).adapter!!.itemCount == 2 }
        // After loading, the unexpired link stays and the expired one reads as an empty string.
        assertEquals(listOf(link, ""), listOf(entity.id, expired.id).map { id -> fragment.items.first { it.id == id }.url })

        rowMenu(fragment, R.id.action_share)
        // The started activity is a chooser, and the share intent sits in its EXTRA_INTENT. Its
        // stream is the audio collection URI with the row id appended.
        val share = shadowOf(fragment.requireActivity()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId), share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        // This menu id copies the record's text, "my caption", to the clipboard.
        rowMenu(fragment, R.id.action_save_to_gallery)
        assertEquals("my caption", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())

        // Download again: the old row goes, the served bytes land in a new one.
        val bytes = ByteArray(2048) { (it % 97).toByte() }
        // 2048 bytes with values 0 to 96 repeating, so a partial or wrong copy would not match.
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        rowMenu(fragment, R.id.action_repost)
        // The safe calls keep the check false while the record is missing or the new row has no
        // bytes yet. It holds once the record points at a new row with all 2048 bytes.
        waitFor { stored(entity.id)?.mediaId?.let { it != mediaId && media.bytes(it)?.size == bytes.size } == true }
        assertArrayEquals(bytes, media.bytes(stored(entity.id)!!.mediaId))
        // The old MediaStore row is deleted once the new one is written.
        assertFalse(media.rows.containsKey(mediaId))
    }

    @Test
    fun thePrivateFolderOpensOnlyWithTheRightPin() {
        // apply writes the in-memory preferences at once, so the login screen built next reads the
        // PIN.
        AppPreferences.prefs.edit().putString("private_folder_pin", "1234").apply()
        val login = Robolectric.buildActivity(PrivateFolderLoginActivity::class.java).setup().get()
        // A wrong PIN starts nothing and leaves the screen open. No button is pressed, so entering
        // the text alone triggers the check.
        login.binding.pinView.setText("0000")
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
        login.binding.pinView.setText("1234")
        assertEquals(PrivateFolderDownloadedFilesActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun aPrivateFileMovedOutReturnsToThePublicListAndDeleteRemovesFileAndRecord() {
        val folder = File(AdSettings.privateFolderFor(app, video)).apply { mkdirs() }
        val privateFile = File(folder, "clip.mp4").apply { writeBytes(ByteArray(50) { 3 }) }
        // storageType 1 and privateFlag 1 mark a file in the private folder. The record's path is
        // the real file written above.
        val entity = record { privateFlag = 1; storageType = 1; filePath = privateFile.absolutePath }
        val otherFile = File(folder, "other.mp4").apply { writeBytes(ByteArray(10)) }
        // A second private record, createdAt 0, which stays in the list for the delete step.
        val other = record { privateFlag = 1; storageType = 1; fileName = "other.mp4"; filePath = otherFile.absolutePath; createdAt = 0 }

        val fragment = privateList()
        waitFor { list(fragment).adapter!!.itemCount == 2 }

        // In the private list, this menu id moves the file out to the MediaStore.
        rowMenu(fragment, R.id.action_extract_audio)
        // Once the record turns public, the private list drops from two rows to one.
        waitFor { stored(entity.id)!!.privateFlag == 0 && list(fragment).adapter!!.itemCount == 1 }
        val out = stored(entity.id)!!
        // The private file is deleted and its 50 bytes now sit in the new MediaStore row.
        assertFalse(privateFile.exists())
        assertEquals(50, media.bytes(out.mediaId)!!.size)
        // The DAO query with 0 returns only the record that was moved out.
        assertEquals(listOf(entity.id), runBlocking(Dispatchers.IO) { dao.getFilesByStatus(DownloadStatus.DOWNLOADED.status, 0) }.map { it.id })

        // Position 0 now holds the other record. Its delete button asks for confirmation, and the
        // positive button confirms.
        list(fragment).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imageViewDelete)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deleting removes the record, so stored returns null, and the list becomes empty.
        waitFor { stored(other.id) == null && list(fragment).adapter!!.itemCount == 0 }
        assertFalse(otherFile.exists())
    }

    @Test
    fun aReloadFillsTheListOnTheMainThreadAndFailedMovesKeepTheFile() {
        val mediaId = insertMedia(video, "clip.mp4", ByteArray(10))
        val entity = record { this.mediaId = mediaId; filePath = "Movies/Video Downloader/clip.mp4"; url = "https://v16.tiktok.com/clip.mp4" }
        val fragment = filesTab()
        waitFor { list(fragment).adapter!!.itemCount == 1 }

        // The list the adapter reads changes only when the main thread runs.
        record { fileName = "other.mp4"; createdAt = 0 }
        // Reloads with the new record already inserted.
        fragment.loadFiles(true)
        // The main looper is not idled during the sleep, so the items are still the old list. That
        // shows they are replaced only on the main thread.
        Thread.sleep(300)
        assertEquals(listOf(entity.id), fragment.items.map { it.id })
        waitFor { fragment.items.size == 2 }

        // No stream for the MediaStore row: nothing is moved, so the row and the record stay.
        media.unreadable.add(mediaId)
        // FakeMediaStore gives no stream for this row, so the move to the private folder cannot
        // read the bytes.
        rowMenu(fragment, R.id.action_remove_watermark)
        settle()
        assertTrue(media.rows.containsKey(mediaId))
        assertEquals(0, stored(entity.id)!!.privateFlag)

        // Download again while a download of the same id is queued and not failed: the file stays.
        val queued = DownloadEntity().apply { id = entity.id; url = entity.url; status = DownloadStatus.PAUSED.status }
        // A queued entry with the same id and PAUSED status makes download-again refuse. The
        // finally removes it, because downloadQueue is shared static state.
        DownloadManager.downloadQueue.add(queued)
        try {
            rowMenu(fragment, R.id.action_repost)
            // The refusal is reported with the download_already_exists toast. The file and both
            // list items stay.
            waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.download_already_exists) }
            assertTrue(media.rows.containsKey(mediaId))
            assertEquals(2, fragment.items.size)
        } finally {
            DownloadManager.downloadQueue.remove(queued)
        }
    }

    @Test
    fun aFailedRenameOnDiskKeepsThePathAndLegacySharesGrantRead() {
        val folder = File(AdSettings.privateFolderFor(app, video)).apply { mkdirs() }
        val privateFile = File(folder, "clip.mp4").apply { writeBytes(ByteArray(5)) }
        // Creates a folder named holiday.mp4 with a file inside, so renaming clip.mp4 to
        // holiday.mp4 cannot replace it.
        File(folder, "holiday.mp4/inside").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1)) }
        val entity = record { privateFlag = 1; storageType = 1; filePath = privateFile.absolutePath }
        val fragment = privateList()
        waitFor { list(fragment).adapter!!.itemCount == 1 }

        // A folder holds the new name, so the file cannot be renamed: the record keeps its path.
        rowMenu(fragment, R.id.action_rename)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.editText)!!.setText("holiday")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // The failed rename leaves both the record's path and the file unchanged.
        assertEquals(privateFile.absolutePath, stored(entity.id)!!.filePath)
        assertTrue(privateFile.exists())

        // With no new MediaStore row, moving the file out keeps the private file and its record.
        media.refuseInsert = true
        // With inserts refused there is no new MediaStore row, so the move out stops and the file
        // stays private.
        rowMenu(fragment, R.id.action_extract_audio)
        settle()
        assertTrue(privateFile.exists())
        assertEquals(1, stored(entity.id)!!.privateFlag)

        // Below Q a public file too is shared through FileProvider, so the chooser grants read.
        val publicFile = File(app.filesDir, "shared.mp4").apply { writeBytes(ByteArray(5)) }
        // Only the in-memory item is changed, so the share uses a public file in filesDir while
        // the database is untouched.
        fragment.items[0].apply { privateFlag = 0; filePath = publicFile.absolutePath }
        // FileProvider keeps the roots it read for an earlier test's folders.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // SDK 28 is below Q (29), so the share takes the FileProvider path for a public file. The
        // finally sets SDK_INT back to 35 even if the click throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            rowMenu(fragment, R.id.action_share)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        val chooser = shadowOf(fragment.requireActivity()).nextStartedActivity
        // The chooser carries FLAG_GRANT_READ_URI_PERMISSION, so the chosen app may read the
        // FileProvider URI.
        assertTrue(chooser.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
