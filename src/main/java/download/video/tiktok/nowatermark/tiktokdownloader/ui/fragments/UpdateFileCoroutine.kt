/*
 * Saves the given entity through the fragment's fileDao, with no other change or UI work.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import app.data.DownloadEntity as FileEntity

class UpdateFileCoroutine(private val fragment: DownloadedItemsFragment, private val fileEntity: FileEntity) {
    fun run() {
        fragment.fileDao.update(fileEntity)
    }
}
