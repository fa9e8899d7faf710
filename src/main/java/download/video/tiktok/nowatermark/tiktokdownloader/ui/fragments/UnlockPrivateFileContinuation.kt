/*
 * Moves a download into the folder from AdSettings.getStoragePath, clears its private and storage
 * flags, saves it through fileDao, then runs RemoveUnlockedItemContinuation on the main thread.
 * Before Android Q it copies the file directly and later rescans it with UnlockRenameCallback. On
 * Q and later it inserts a pending MediaStore row, streams the bytes into it, and then clears the
 * pending flag. Any exception is caught and logged as a failure event, so the database save and
 * list update happen only when every copy step succeeded.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import download.video.tiktok.nowatermark.tiktokdownloader.utils.AdSettings
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.data.DownloadEntity as FileEntity
import download.video.tiktok.nowatermark.tiktokdownloader.utils.Analytics
import download.video.tiktok.nowatermark.tiktokdownloader.utils.FileNameHelper
import download.video.tiktok.nowatermark.tiktokdownloader.utils.MediaStoreHelper
import kotlin.jvm.internal.Ref

suspend fun DownloadedItemsFragment.UnlockPrivateFileContinuation(fileEntity: FileEntity) {
    try {
        var newPath = ""
        if (!FileNameHelper.isAndroidQOrLater()) {
            val privateDir =
                File(
                    AdSettings.getStoragePath(
                        requireActivity().applicationContext,
                        fileEntity.fileTypeId
                    )
                )

            if (!privateDir.exists()) privateDir.mkdirs()

            val newFile = File(privateDir, fileEntity.fileName)
            newPath = newFile.absolutePath

            val currentFile = File(fileEntity.filePath)
            // Overwrites a same-named file in the target folder; the private copy is deleted
            // after it.
            currentFile.copyTo(newFile, true)

            MediaStoreHelper.deleteFromMediaStore(fileEntity.filePath)

            // Set to -1 because the old row was just deleted; the Q branch instead takes the id of
            // its newly inserted row.
            fileEntity.mediaId = -1L
        } else {
            val currentFile = File(fileEntity.filePath)
            val currentFileInput =
                requireActivity().contentResolver.openInputStream(Uri.fromFile(currentFile))

            currentFileInput?.use { input ->
                val mediaFile =
                    MediaStoreHelper.getContentUri(fileEntity.fileTypeId)
                val privatePath =
                    AdSettings.getStoragePath(
                        requireActivity().applicationContext,
                        fileEntity.fileTypeId
                    )
                // Built as a string because scoped storage gives no File to read from; e.g.
                // storage path "Movies/App" and name "a.mp4" give "Movies/App/a.mp4".
                newPath = "${privatePath}${File.separator}${fileEntity.fileName}"

                val mediaContentValues = ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, fileEntity.fileName)

                    put(MediaStore.Video.Media.RELATIVE_PATH, privatePath)
                    put(MediaStore.Video.Media.MIME_TYPE, fileEntity.mimeType)
                    // Keeps the new row pending until the update below resets the flag to 0.
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                }

                val uri = mediaFile?.let {
                    requireActivity().contentResolver.insert(
                        it,
                        mediaContentValues
                    )
                } ?: throw java.io.FileNotFoundException(fileEntity.fileName)

                uri.let {
                    val mediaEntry = MediaStoreHelper.getMediaEntry(requireActivity().applicationContext, it)
                    // The id is taken before the copy, so a later failure still leaves it set on
                    // the in-memory entity.
                    mediaEntry?.let { entry -> fileEntity.mediaId = entry.id }
                    val outputStream =
                        requireActivity().contentResolver.openOutputStream(it, "w") as FileOutputStream?
                            ?: throw java.io.FileNotFoundException(it.toString())

                    outputStream.let {
                        // The output is closed before IS_PENDING is cleared, so the row is
                        // published only with complete content.
                        outputStream.use { input.copyTo(it) }
                        requireActivity().contentResolver?.let { resolver ->
                            val mediaUpdateValues = ContentValues()

                            mediaUpdateValues.put(MediaStore.Video.Media.IS_PENDING, 0)
                            resolver.update(uri, mediaUpdateValues, null, null)
                        }
                    }
                }
            }

            // Runs only once the new row is written: a missing row or output stream throws above.
            MediaStoreHelper.deleteFromMediaStore(currentFile.absolutePath)
        }
        // Reached only after either branch finished without throwing.
        fileEntity.privateFlag = 0
        fileEntity.storageType = 0
        fileEntity.filePath = newPath
        fileDao.insert(fileEntity)
        if (!FileNameHelper.isAndroidQOrLater()) {
            // Only the direct-copy branch rescans, since the Q branch already inserted its own
            // row; the path is wrapped in a Ref.ObjectRef for the callback.
            MediaStoreHelper.scanFile(
                requireActivity().applicationContext,
                newPath,
                UnlockRenameCallback(this, Ref.ObjectRef<String>().apply { element = newPath }, fileEntity)
            )
        }
        // The fragment's list and adapter are touched on the main thread, while the copy above can
        // run on another dispatcher.
        withContext(Dispatchers.Main) {
            RemoveUnlockedItemContinuation(fileEntity)
        }

        Analytics.logEvent("unlock_private_success")
    } catch (e: Exception) {
        e.printStackTrace()
        Analytics.logEvent("unlock_private_fail")
    }
}
