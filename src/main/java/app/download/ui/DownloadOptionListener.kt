/*
 * Turns a chosen download option into a stored and started download, or opens a video for preview.
 * onDownloadClick fills a DownloadEntity from the sheet's videoInfo and the option, then derives
 * the file name, mime type, folder and path. It closes the sheet and then inserts, enqueues and
 * resumes the record in a coroutine. saveDirFor supplies the folder, whose form depends on the
 * Android version. onPreviewClick falls back to onDownloadClick for anything that is not a video.
 */
package app.download.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.webkit.MimeTypeMap
import app.adapter.DownloadOptionItemAdapter
import app.data.DownloadEntity
import app.data.DownloadManager
import app.download.DownloadOption
import app.download.DownloadStatus
import app.download.MediaCategory
import app.download.utils.DownloadUtils
import app.logging.ErrorLogger
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.data.AppDatabase
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.Media3PlayerActivity
import kotlinx.coroutines.launch
import java.io.File

/**
 * Choosing an option in the sheet: the option becomes a download record, stored, queued and
 * started; the sheet's listener posts its start, progress and status on EventBus.
 */
class DownloadOptionListener(private val sheet: DownloadOptionsSheet) : DownloadOptionItemAdapter.DownloadOptionListener {

    override fun onDownloadClick(downloadOption: DownloadOption) {
        // Without video info the click does nothing, and the sheet stays open.
        val datas = sheet.videoInfo ?: return
        val context = sheet.activity.applicationContext
        val entity = DownloadEntity()
        // A missing or empty extension becomes "mp4". The same value feeds both the file name and
        // the mime lookup, so "" gives "name.mp4" with a video/mp4 type.
        val ext = downloadOption.fileExt?.takeIf { it.isNotEmpty() } ?: "mp4"
        entity.url = downloadOption.downloadUrl
        entity.pageUrl = datas.pageUrl
        // The option's own Referer header wins; the page URL is used only when the headers have
        // none.
        entity.referer = downloadOption.requestHeaders.optString("Referer", datas.pageUrl)
        entity.headers = downloadOption.requestHeaders.toString()
        entity.webId = datas.webId ?: ""
        entity.title = datas.title
        entity.text = datas.title
        entity.imageUrl = downloadOption.imageUrl.ifEmpty { datas.imageUrl }
        // An unfinished video streams from here in the player.
        entity.videoUrl = if (downloadOption.fileType.isVideo) downloadOption.downloadUrl else ""
        entity.fileTypeId = downloadOption.fileType.typeId
        entity.fileName = DownloadUtils.buildFileName(context, datas, downloadOption, sheet.siteInfo) + "." + ext
        // An extension that MimeTypeMap does not know leaves the mime type empty rather than null.
        entity.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: ""
        entity.saveDir = saveDirFor(context, entity.fileTypeId)
        // Before Q this is an absolute file path; from Q on it stays relative, such as
        // "Movies/<app name>/clip.mp4", matching the form saveDirFor returns.
        entity.filePath = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) File(entity.saveDir, entity.fileName).absolutePath else entity.saveDir + File.separator + entity.fileName
        entity.totalBytes = downloadOption.fileSize
        entity.resolution = downloadOption.resolution
        entity.duration = datas.duration
        entity.status = DownloadStatus.WAITING.status
        // The sheet closes and the callback runs before the record is saved, so neither waits on
        // the database.
        sheet.dismiss()
        sheet.callback?.onDownloadOptionClicked()
        // The three steps run in order, so the record exists before it is queued and started. An
        // exception in any step is logged and skips the steps after it, so a failed insert never
        // queues anything.
        sheet.coroutineContext.launch {
            try {
                AppDatabase.getInstance(context).downloadDao().insert(entity)
                DownloadManager.enqueue(entity, false)
                DownloadManager.resume(context, entity, sheet.listener)
            } catch (e: Exception) {
                ErrorLogger.log(e)
            }
        }
    }

    /** A video plays from its URL in the player; any other type is downloaded. */
    override fun onPreviewClick(downloadOption: DownloadOption) {
        if (!downloadOption.fileType.isVideo) {
            onDownloadClick(downloadOption)
            return
        }
        val intent = Intent(sheet.activity, Media3PlayerActivity::class.java)
        intent.putExtra("title", sheet.videoInfo?.title ?: "")
        intent.putExtra("type", "url")
        intent.putExtra("image_url", downloadOption.imageUrl)
        intent.putExtra("url", downloadOption.downloadUrl)
        sheet.activity.startActivity(intent)
    }

    /**
     * The folder of a type under the app's name: a MediaStore relative path from Q on, an absolute
     * folder of the shared storage before.
     */
    private fun saveDirFor(context: Context, typeId: Int): String {
        // Images and GIFs share the pictures folder, and any type id not matched here lands in
        // downloads.
        val base = when (typeId) {
            MediaCategory.VIDEO.fileType.typeId -> Environment.DIRECTORY_MOVIES
            MediaCategory.IMAGE.fileType.typeId, MediaCategory.GIF.fileType.typeId -> Environment.DIRECTORY_PICTURES
            MediaCategory.AUDIO.fileType.typeId -> Environment.DIRECTORY_MUSIC
            else -> Environment.DIRECTORY_DOWNLOADS
        }
        val dir = base + File.separator + context.getString(R.string.app_name)
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) dir else File(Environment.getExternalStorageDirectory(), dir).absolutePath
    }
}
