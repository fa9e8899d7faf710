/*
 * Runs once a rename finishes with a Uri. It registers the file at newFilePath with the media
 * store and stores the returned media id on the entity. It then saves the entity on the fragment's
 * ioScope.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.net.Uri
import kotlinx.coroutines.launch
import app.data.DownloadEntity as FileEntity
import download.video.tiktok.nowatermark.tiktokdownloader.utils.MediaStoreHelper
import app.logging.ErrorLogger

class RenameCallback(private val fragment: DownloadedItemsFragment, private val newFilePath: String, private val fileEntity: FileEntity) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        try {
            val newEntry = MediaStoreHelper.insertFile(fragment.requireActivity().applicationContext,
                newFilePath, fileEntity.fileTypeId)
            // When insertFile returns null, the old mediaId is kept and the entity is still saved.
            newEntry?.let {
                fileEntity.mediaId = newEntry.id
            }

            fragment.ioScope.launch {
                RenameUpdateCoroutine(fragment, fileEntity).run()
            }
        }

        catch (e: Exception) {
            // If requireActivity or insertFile throws, no save is launched and the database keeps
            // the old values.
            ErrorLogger.log(e)
        }
    }
}
