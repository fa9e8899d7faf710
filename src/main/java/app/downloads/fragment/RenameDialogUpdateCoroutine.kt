/*
 * Saves the given entity through the fragment's fileDao update call.
 */
package app.downloads.fragment

import app.data.DownloadEntity

suspend fun DownloadedItemsFragment.renameDialogUpdateCoroutine(fileEntity: DownloadEntity) {
    fileDao.update(fileEntity)
}
