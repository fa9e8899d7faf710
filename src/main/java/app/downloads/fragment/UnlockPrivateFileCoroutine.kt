/*
 * Moves a private download back into the public media folder for its media type, then marks it as
 * not private and refreshes the list. Below Android Q the file is copied into the directory from
 * AppConfig and the source is deleted. On Q and later a MediaStore row is inserted under that
 * relative path and the bytes are streamed into it. The entity's privacy, path and media id are
 * saved through fileDao before the UI is changed on the main dispatcher. Any exception is printed
 * and reported as an unlock_private_fail event instead of being rethrown.
 */
package app.downloads.fragment

import android.content.ContentValues
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import app.config.AppConfig
import app.data.DownloadEntity
import app.download.EventRefreshDownloadedList
import app.download.utils.MediaUtils
import app.logging.ErrorLogger
import files.FileCopier
import com.facebook.appevents.AppEventsCommon
import download.video.tiktok.nowatermark.tiktokdownloader.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.FileOutputStream

suspend fun DownloadedItemsFragment.unlockPrivateFileCoroutine(fileEntity: DownloadEntity) {
    try {
        // Filled by the branch below and written to filePath afterwards. Below Q it is an absolute
        // path; from Q on it is the relative path joined with the file name.
        var newFilePath = ""
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val directoryPath =
                AppConfig.getDirectoryPath(requireActivity().applicationContext, fileEntity.mediaType)
            val sourceDirectory = File(directoryPath)
            // If the directory doesn't exist, create it
            if (!sourceDirectory.exists()) {
                sourceDirectory.mkdirs()
            }
            val sourceFile = File(sourceDirectory, fileEntity.fileName)
            newFilePath = sourceFile.absolutePath
            // If the copy throws, the delete below is skipped and the outer catch reports the
            // failure.
            FileCopier.copy(File(fileEntity.filePath), sourceFile)
            try {
                File(fileEntity.filePath).delete()
            } catch (e: Exception) {
                ErrorLogger.logger.d(e)
            }
            // the original file was deleted, so resetting the media id
            fileEntity.mediaId = -1L
        } else {
            val file = File(fileEntity.filePath)
            requireActivity().contentResolver.openInputStream(Uri.fromFile(file))?.use { input ->
                val contentUri = MediaUtils.getExternalContentUri(fileEntity.mediaType)
                val relativePath = AppConfig.getDirectoryPath(
                    requireActivity().applicationContext,
                    fileEntity.mediaType
                )
                newFilePath = relativePath + File.separator + fileEntity.fileName
                val sourceFileContentValues = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileEntity.fileName)
                    put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
                    put(MediaStore.Images.Media.MIME_TYPE, fileEntity.mimeType)
                    // IS_PENDING set to 1 keeps the new MediaStore entry hidden from other apps
                    // until it is cleared after the write.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val newFileUri =
                    contentUri?.let {
                        requireActivity().contentResolver.insert(
                            contentUri,
                            sourceFileContentValues
                        )
                    }
                if (newFileUri != null) {
                    // The id is read right after the insert, so it is known before any bytes are
                    // written.
                    val newFileInfo = MediaUtils.queryMediaInfo(
                        requireActivity().applicationContext,
                        newFileUri
                    )
                    if (newFileInfo != null) {
                        fileEntity.mediaId = newFileInfo.mediaId
                    }
                    val outputStream: FileOutputStream? = requireActivity().contentResolver
                        .openOutputStream(newFileUri, "w") as FileOutputStream?
                    if (outputStream != null) {
                        // use closes the output stream before IS_PENDING is reset to 0, so the
                        // entry only becomes visible once the write is flushed.
                        outputStream.use { input.copyTo(it, DEFAULT_BUFFER_SIZE) }

                        requireActivity().contentResolver?.let { contentResolver ->
                            val contentValues = ContentValues().apply {
                                put(MediaStore.Images.Media.IS_PENDING, 0)
                            }
                            contentResolver.update(newFileUri, contentValues, null, null)
                        }
                    } else throw java.io.FileNotFoundException(newFileUri.toString())
                } else throw java.io.FileNotFoundException(fileEntity.fileName)
            }
            // Runs after the input stream is closed, and only once the copy is written (a missing
            // row or output stream throws above); a failed delete is only logged.
            try {
                File(file.absolutePath).delete()
            } catch (e: Exception) {
                ErrorLogger.logger.d(e)
            }
        }

        // A privacy of 0 and the new path are stored together in a single update.
        fileEntity.privacy = 0
        // update new file path to database
        fileEntity.filePath = newFilePath
        fileDao.update(fileEntity)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below Q the media id was reset to -1. The scan callback looks the id up again by the
            // new path and saves it in a second update, launched on scope because the callback is
            // not a coroutine.
            MediaScannerConnection.scanFile(
                requireActivity().applicationContext, arrayOf(newFilePath), null,
                MediaUtils.ScanCompletedListener { _: Uri? ->
                    try {
                        val newFileInfo = MediaUtils.queryMediaFileInfoByPath(requireActivity().applicationContext, newFilePath, fileEntity.mediaType)
                        if (newFileInfo != null) {
                            fileEntity.mediaId = newFileInfo.mediaId
                        }
                        scope.launch {
                            unlockDbUpdateCoroutine(fileEntity)
                        }
                    } catch (e: Exception) {
                        ErrorLogger.logger.d(e)
                    }
                })
        }

        // List and adapter changes run on the main dispatcher. Ads are reinserted into items
        // before the whole adapter is redrawn.
        withContext(Dispatchers.Main) {
            items.remove(fileEntity)
            updateEmptyView()
            adapter?.insertNativeAds(items, sortOrder)
            adapter?.notifyDataSetChanged()
            val msg =
                getString(R.string.file_moved_to_private_folder)
            Toast.makeText(
                activity?.applicationContext, msg,
                Toast.LENGTH_SHORT
            ).show()
            // Subscribers on the default EventBus are told to reload the downloaded list.
            EventBus.getDefault().post(EventRefreshDownloadedList())
        }

        // Fired only when every earlier step returned without throwing.
        AppEventsCommon.analyticsWrapper.fireEvent("unlock_private_success")
    } catch (e: Exception) {
        e.printStackTrace()
        AppEventsCommon.analyticsWrapper.fireEvent("unlock_private_fail")
    }
}
