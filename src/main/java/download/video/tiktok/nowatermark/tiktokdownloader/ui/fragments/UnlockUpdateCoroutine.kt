/*
 * Saves the given entity through the fragment's fileDao; UnlockRenameCallback launches it on the
 * fragment's ioScope.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import app.data.DownloadEntity as FileEntity

class UnlockUpdateCoroutine(private val fragment: DownloadedItemsFragment, private val fileEntity: FileEntity) {
    fun run() {
        fragment.fileDao.update(fileEntity)
    }
}
