/*
 * Callback run with the URI of a renamed file. It ignores that URI, looks up the MediaStore entry
 * by the new path, copies its media id onto the entity when found, and saves the entity on the
 * fragment's scope.
 */
package app.downloads.fragment

import android.net.Uri
import app.data.DownloadEntity
import app.download.utils.MediaUtils
import app.logging.ErrorLogger
import kotlinx.coroutines.launch

class RenameFileLambda(
    private val fragment: DownloadedItemsFragment,
    private val newFilePath: String,
    private val fileEntity: DownloadEntity,
) : (Uri) -> Unit {
    override fun invoke(newFileUri: Uri) {
        try {
            val mediaInfo = MediaUtils.queryMediaFileInfoByPath(
                fragment.requireActivity().applicationContext,
                newFilePath,
                fileEntity.mediaType
            )
            if (mediaInfo != null) {
                fileEntity.mediaId = mediaInfo.mediaId
            }
            fragment.scope.launch {
                fragment.unlockRenameDbCoroutine(fileEntity)
            }
        } catch (e: Exception) {
            // If the lookup throws, the error is only logged and no database update is launched.
            ErrorLogger.logger.d(e)
        }
    }
}
