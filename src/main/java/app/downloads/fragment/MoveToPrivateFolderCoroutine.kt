/*
 * Moves a downloaded file into the app's private folder for the entity's folder type. It first
 * checks that the source exists, with a plain file check below Android 10 and a MediaStore query
 * on Android 10 and later, and shows a toast and stops if it is missing. Below Android 10 it
 * copies the file, deletes the original and rescans it; on Android 10 and later it streams the
 * content URI and deletes the media row. It then sets pendingMove, the new path and a cleared
 * media id, saves the entity and drops it from the list. An exception before the save leaves the
 * stored entity unchanged and logs a failure event.
 */
package app.downloads.fragment

import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import app.config.AppConfig
import app.download.utils.MediaUtils
import files.FileCopier
import com.facebook.appevents.AppEventsCommon
import download.video.tiktok.nowatermark.tiktokdownloader.R
import app.data.DownloadEntity
import app.logging.ErrorLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

internal suspend fun DownloadedItemsFragment.moveToPrivateFolder(fileEntity: DownloadEntity) {
    try {
        val privateFolder =
            File(
                AppConfig.getPrivateFolderPath(
                    requireActivity().getApplicationContext(), fileEntity.folderType
                )
            )
        // Missing parent folders are created as well.
        if (!privateFolder.exists()) {
            privateFolder.mkdirs()
        }
        // The destination keeps the entity's file name inside the private folder.
        val destinationFile = File(privateFolder, fileEntity.fileName())
        val destinationPath: String = destinationFile.getAbsolutePath()

        // Below Android 10 no content URI is used; later versions build it from the folder type
        // and stored media id.
        val originalUri: Uri? =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) null
            else MediaUtils.getMediaUriWithId(fileEntity.folderType, fileEntity.mediaId)
        val fileExists =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) // API 29
                File(fileEntity.filePath).exists()
            else MediaUtils.queryMediaInfo(
                requireActivity().getApplicationContext(), originalUri
            ) != null
        if (!fileExists) {
            withContext(Dispatchers.Main) {
                val text: String = getString(R.string.file_not_exists_error)
                val duration: Int = Toast.LENGTH_SHORT
                Toast.makeText(
                    requireActivity().getApplicationContext(), text, duration
                )
                    .show()
            }
            // This returns from the whole function, so neither the success nor the failure event
            // is logged.
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val originalFile = File(fileEntity.filePath)
            FileCopier.copyFile(originalFile, destinationFile)
            try {
                File(fileEntity.filePath).delete()
            } catch (e: Exception) {
                ErrorLogger.logException(e)
            }
            // The original path is scanned, not the destination, so the media store re-reads the
            // location the file was deleted from.
            MediaScannerConnection.scanFile(
                requireActivity().getApplicationContext(),
                arrayOf<String>(
                    originalFile.getAbsolutePath()
                ),
                null,
                MediaUtils.ScanCompletedListener {
                })
        } else { // Android 10 (Q) or higher
            if (originalUri != null) {
                // The bytes are streamed from the content URI in 8192-byte chunks. After that, the
                // media row whose _ID matches mediaId is deleted. With no stream to read, nothing is
                // deleted or changed and the move ends as failed.
                destinationFile.createNewFile()
                // FileOutputStream truncates, so an existing file with the same name in the
                // private folder is overwritten.
                val inputStream: java.io.InputStream? = requireActivity().contentResolver.openInputStream(originalUri)
                if (inputStream != null) {
                    inputStream.use { stream ->
                        FileOutputStream(destinationFile).use { output ->
                            stream.copyTo(
                                output,
                                bufferSize = 8192
                            )
                        }
                    }
                } else throw java.io.FileNotFoundException(originalUri.toString())
                val deletedRows: Int? =
                    getActivity()?.getContentResolver()
                        ?.delete(
                            originalUri,
                            MediaStore.Video.Media._ID + " = ?",
                            arrayOf<String>(
                                fileEntity.mediaId.toString()
                            )
                        )
            }
        }

        // downloadAgain reads this flag to send a re-download back to the regular folder.
        fileEntity.pendingMove = 1
        fileEntity.filePath = destinationPath
        // The file has left the MediaStore, so the old media id no longer applies.
        fileEntity.mediaId = -1L
        // The changes are saved only after the copy and delete have finished.
        fileDao.update(fileEntity)

        // List and adapter changes run on the main thread, followed by the success toast.
        withContext(Dispatchers.Main) {
            items.remove(fileEntity)
            updateEmptyView()
            adapter?.insertNativeAds(items, sortOrder)
            adapter?.notifyDataSetChanged()
            val text: String = getString(R.string.file_moved_to_private_folder)
            val duration: Int = Toast.LENGTH_SHORT
            Toast.makeText(
                getActivity()?.getApplicationContext(), text, duration
            )
                .show()
        }
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("make_private_success", null)
    } catch (e: java.lang.Exception) {
        // Any failure, including a missing input stream, ends here without a toast.
        e.printStackTrace()
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("make_private_fail", null)
    }
}
