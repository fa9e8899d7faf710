package app.downloads.fragment

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.analytics.SuspendTask
import app.config.AppConfig
import app.data.DownloadEntity
import app.download.MediaStoreInfo
import app.download.SiteId
import app.download.utils.AnalyticsWrapper
import app.download.utils.DownloadUtils
import com.facebook.appevents.AppEventsCommon
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.utils.AdSettings
import kotlinx.coroutines.CoroutineScope

/*
 * The names the downloaded-files tab of the other generation (DownloadedItemsFragment and its
 * helpers in this folder) uses for members of the app's own classes, kept here so that those
 * lines stay as written.
 */

// --- DownloadEntity columns under their other names ---
/** The file's size in bytes. */
val DownloadEntity.fileSize: Long
    get() = totalBytes

/** The MediaCategory typeId (also called fileType and folderType). */
val DownloadEntity.mediaType: Int
    get() = fileTypeId

val DownloadEntity.fileType: Int
    get() = fileTypeId

val DownloadEntity.folderType: Int
    get() = fileTypeId

/** The file's MediaStore row id. */
val DownloadEntity.mediaStoreId: Long
    get() = mediaId

/** 1: in the private folder. */
var DownloadEntity.privacy: Int
    get() = privateFlag
    set(value) {
        privateFlag = value
    }

/** 0: a public file with a MediaStore row; 1: a file in the private folder. */
val DownloadEntity.sourceType: Int
    get() = privateFlag

/** The remote thumbnail (the entity's imageUrl). */
var DownloadEntity.thumbnailUrl: String?
    get() = imageUrl
    set(value) {
        imageUrl = value ?: ""
    }

/** Videos get a thumbnail of their own frames. */
fun DownloadEntity.needsThumbnail(): Boolean = isVideo

/** Images are shown from the file itself. */
fun DownloadEntity.isLocalFile(): Boolean = isImage

val MediaStoreInfo.mediaId: Long
    get() = id

/** A site's name, as the source type strings compare. */
val SiteId.value: String
    get() = siteInfo.name

// --- AppConfig, DownloadUtils and analytics under their other names ---
/** Where the first native ad goes in the list. */
val AppConfig.SORT_ORDER: Int
    get() = FIRST_NATIVE_AD_INDEX

val AppConfig.selectedSource
    get() = selectedSite

/** How often the app was started; the rate dialog is offered from the first start counted on. */
val AppConfig.rateCounter: Int
    get() = launchCount

/** Ads shown on a screen follow the current premium state (the stand-in shows none). */
fun AppConfig.refreshActivityState(activity: AppCompatActivity, show: Boolean) = showAds(activity, show)

fun AppConfig.getFolderPath(context: Context?, typeId: Int): String = AdSettings.getStoragePath(context, typeId)

fun AppConfig.getDirectoryPath(context: Context?, typeId: Int): String = AdSettings.getStoragePath(context, typeId)

fun AppConfig.getPrivateFolderPath(context: Context, typeId: Int): String = AdSettings.privateFolderFor(context, typeId)

val DownloadUtils.instance: DownloadUtils
    get() = this

val AppEventsCommon.analyticsWrapper: AnalyticsWrapper
    get() = AppEventsCommon.firebaseAnalyticWrapper

fun AnalyticsWrapper.fireEvent(name: String) = firebaseAnalytics.logEvent(name, null)

// --- small UI helpers ---
fun copyText(activity: Activity, text: String?) {
    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("simpletext", text))
}

/** Opens a page in the browser; the application context needs a new task. */
fun Context.openPageUrlInBrowser(url: String?) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url ?: ""))
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

/** A question with Yes and No; the listener gets both buttons. */
fun showYesNoDialog(activity: AppCompatActivity, title: String, message: String, listener: DialogInterface.OnClickListener) {
    AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(activity.getString(R.string.yes), listener)
        .setNegativeButton(activity.getString(R.string.no), listener)
        .show()
}

/** A message with one OK button. */
fun showSuccessDialog(activity: AppCompatActivity, title: String, message: String, listener: DialogInterface.OnClickListener) {
    AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(activity.getString(R.string.ok), listener)
        .show()
}

/** OK on the info dialog closes it. */
class InfoOkListener(private val fragment: DownloadedItemsFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

/** The list's own scope: work started from the row actions runs off the main thread. */
val DownloadedItemsFragment.lifecycleScope: CoroutineScope
    get() = scope

// --- the list's suspending jobs as tasks for CoroutineBuilders ---
class LoadFilesCoroutine(private val fragment: DownloadedItemsFragment, private val notifyAdapter: Boolean, @Suppress("UNUSED_PARAMETER") unused: Any?) : SuspendTask() {
    override suspend fun run() = fragment.loadFiles(notifyAdapter)
}

class DownloadAgainCoroutine(private val fileEntity: DownloadEntity, private val fragment: DownloadedItemsFragment) : SuspendTask() {
    override suspend fun run() = fragment.downloadAgain(fileEntity)
}

class MoveToPrivateFolderCoroutine(private val fragment: DownloadedItemsFragment, private val fileEntity: DownloadEntity) : SuspendTask() {
    override suspend fun run() = fragment.moveToPrivateFolder(fileEntity)
}

class UnlockPrivateFileCoroutine(private val fragment: DownloadedItemsFragment, private val fileEntity: DownloadEntity) : SuspendTask() {
    override suspend fun run() = fragment.unlockPrivateFileCoroutine(fileEntity)
}

class RenameDialogUpdateCoroutine(private val fragment: DownloadedItemsFragment, private val fileEntity: DownloadEntity, @Suppress("UNUSED_PARAMETER") unused: Any?) : SuspendTask() {
    override suspend fun run() = fragment.renameDialogUpdateCoroutine(fileEntity)
}
