package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.net.Uri
import kotlinx.coroutines.launch
import m8.FileEntity
import x8.MediaStoreHelper
import yb.a_2

class RenameCallback(private val fragment: DownloadedItemsFragment, private val newFilePath: String, private val fileEntity: FileEntity) : (Uri) -> Unit {
    /**
     * The scanned uri is ignored. A new media entry is inserted for the renamed path instead.
     */
    override fun invoke(uri: Uri) {
        try {
            val newEntry = MediaStoreHelper.insertFile(fragment.requireActivity().applicationContext,
                newFilePath, fileEntity.folder)
            // If the insert returns null, the old mediaId is kept.
            newEntry?.let {
                fileEntity.mediaId = newEntry.id
            }

            // The DAO write runs in ioScope, not on the calling thread.
            fragment.ioScope.launch {
                RenameUpdateCoroutine(fragment, fileEntity).run()
            }
        }

        catch (e: Exception) {
            a_2.a.d(e)
        }
    }
}
