package app.downloads.fragment

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.data.DownloadEntity
import app.download.DownloadStatus
import app.download.MediaCategory
import app.prefs.AppPreferences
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The other generation's files list: it lists the private folder's records and its row deletes one. */
class OtherDownloadedItemsFragmentTest : LocalServerTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val dao get() = AppDatabase.getInstance(app).downloadDao()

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
        val file = File(app.filesDir, "clip.mp4").apply { writeBytes(ByteArray(10)) }
        val entity = DownloadEntity().apply {
            status = DownloadStatus.DOWNLOADED.status; fileTypeId = MediaCategory.VIDEO.fileType.typeId
            title = "clip"; fileName = "clip.mp4"; filePath = file.absolutePath; privateFlag = 1; storageType = 1
        }
        runBlocking(Dispatchers.IO) { dao.insert(entity) }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = DownloadedItemsFragment(true)
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view_items)!!
        waitFor { fragment.items.size == 1 }
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1280)
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.text_view_empty)!!.visibility)

        // The row's delete button asks first; Yes removes the file and its record.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imageViewDelete)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { fragment.items.isEmpty() }
        assertFalse(file.exists())
        assertTrue(runBlocking(Dispatchers.IO) { dao.getFilesByStatus(DownloadStatus.DOWNLOADED.status, 1) }.isEmpty())
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.text_view_empty)!!.visibility)
    }
}
