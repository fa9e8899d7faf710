/*
 * Moves one downloaded file into a private folder chosen by its type, then records the move. File
 * work runs on the caller's dispatcher. The toast and the list refresh switch to the main thread.
 * The original is read as a plain file or through a content Uri, depending on
 * FileNameHelper.usesDirectFileAccess. It is then copied and removed from its first place. The
 * database row is changed only after the copy, and any exception ends the move with a failure
 * event.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.provider.MediaStore
import download.video.tiktok.nowatermark.tiktokdownloader.utils.AdSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.data.DownloadEntity as FileEntity
import download.video.tiktok.nowatermark.tiktokdownloader.utils.Analytics
import download.video.tiktok.nowatermark.tiktokdownloader.utils.FileNameHelper
import download.video.tiktok.nowatermark.tiktokdownloader.utils.MediaStoreHelper
import java.io.File
import java.io.FileOutputStream

class MoveToPrivateFolderCoroutine(
    private val fragment: DownloadedItemsFragment,
    private val fileEntity: FileEntity
) {

    suspend fun run() {
        try {
            val context = fragment.requireActivity()

            //Foldername
            val folderName = fileEntity.fileTypeId

            // The folder depends on the entity's fileTypeId, so each file type gets its own
            // private folder.
            val privateFolderPath = AdSettings.privateFolderFor(context.applicationContext, folderName)

            //Create folder if not exists
            val folder = File(privateFolderPath)

            // mkdirs also creates any missing parent directories of the private folder.
            if (!folder.exists())
                folder.mkdirs()

            //File name
            val fileName = fileEntity.fileName

            // The copy keeps the entity's file name. A file of that name already in the private
            // folder is replaced in both branches, by copyTo with overwrite or by the truncating
            // FileOutputStream.
            val newFile = File(folder, fileName)
            val newFilePath = newFile.absolutePath

            //Get original file
            var success = false

            // Direct branch: works on the stored filePath. A missing file leaves success false and
            // changes nothing.
            if (FileNameHelper.usesDirectFileAccess()) {
                val origFile = File(fileEntity.filePath)
                val fileExists = origFile.exists()
                if (fileExists) {
                    //Copy to private folder
                    origFile.copyTo(newFile, overwrite = true)
                    // success is set once copyTo returns; a failed copy throws and jumps to the
                    // catch block instead.
                    success = true

                    //Delete from original folder
                    MediaStoreHelper.deleteFile(fileEntity.filePath)

                    //Rescan the original path so the media store drops it
                    MediaStoreHelper.scanFile(context.applicationContext, origFile.absolutePath, {})
                }
            }

            else {
                //Get uri
                val origUri = MediaStoreHelper.findUri(fileEntity.fileTypeId, fileEntity.mediaId)

                //Check if file exists
                val file = MediaStoreHelper.findFile(context.applicationContext, origUri)
                // Content branch: success only records that findFile located the item. A failed
                // copy is reported by an exception, not by this flag.
                val fileExists = (file != null)
                success = fileExists

                if (fileExists && origUri != null) {
                    //Copy to private folder
                    newFile.createNewFile()

                    // With no stream to read, nothing is deleted or changed and the move ends as failed.
                    context.contentResolver.openInputStream(origUri)?.use { inputStream ->
                        FileOutputStream(newFile).use {
                            // Bytes stream from the content Uri into the new private file; use
                            // closes both streams even if the copy throws.
                            inputStream.copyTo(it)
                        }
                    } ?: throw java.io.FileNotFoundException(origUri.toString())

                    //Delete from original folder
                    fragment.activity?.contentResolver?.delete(origUri, "${MediaStore.MediaColumns._ID} = ?", arrayOf(fileEntity.mediaId.toString()))
                }
            }

            // A missing original shows the toast and returns before the entity is touched.
            // Exceptions take the catch path and show no toast.
            if (!success) {
                withContext(Dispatchers.Main) {
                    MoveToPrivateToast(fragment).run()
                }
                return
            }

            //Update entity
            fileEntity.privateFlag = 1
            // The entity now points at the private copy: both flags become 1, and mediaId -1
            // replaces the id of the deleted original item.
            fileEntity.storageType = 1
            fileEntity.filePath = newFilePath
            fileEntity.mediaId = -1

            // The row is saved before the list refresh, so it already reflects the move when the
            // item leaves the list.
            fragment.fileDao.update(fileEntity)

            //Refresh list
            withContext(Dispatchers.Main) {
                // RemoveItemCoroutine changes the adapter's data and calls notifyDataSetChanged,
                // which has to happen on the main thread.
                RemoveItemCoroutine(fragment, fileEntity).run()
            }

            Analytics.logEvent("make_private_success")

        }

        catch (e: Exception) {
            // A missing input stream or a failed database update also ends here. Fields set on the
            // entity before the failure stay changed in memory.
            e.printStackTrace()
            Analytics.logEvent("make_private_fail")
        }
    }
}
