/*
 * Unlock counterpart of the rename callback. When the Uri arrives, the file at the path held in
 * newFilePath is inserted into the media store. Its id goes onto the entity, which
 * UnlockUpdateCoroutine then saves on ioScope.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.net.Uri
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import app.data.DownloadEntity as FileEntity
import download.video.tiktok.nowatermark.tiktokdownloader.utils.MediaStoreHelper
import app.logging.ErrorLogger

/**
 * Because newFilePath is a Ref.ObjectRef, element is read when invoke runs and reflects any value
 * assigned after construction.
 */
class UnlockRenameCallback(private val fragment: DownloadedItemsFragment, private val newFilePath: Ref.ObjectRef<String>, private val fileEntity: FileEntity) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        try {
            val newEntry = MediaStoreHelper.insertFile(fragment.requireActivity().applicationContext,
                newFilePath.element, fileEntity.fileTypeId)
            newEntry?.let {
                fileEntity.mediaId = newEntry.id
            }

            fragment.ioScope.launch {
                UnlockUpdateCoroutine(fragment, fileEntity).run()
            }
        }

        catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }
}
