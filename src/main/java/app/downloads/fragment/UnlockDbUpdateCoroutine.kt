/*
 * Saves the given entity through the fragment's fileDao update call.
 */
package app.downloads.fragment

import app.data.DownloadEntity

suspend fun DownloadedItemsFragment.unlockDbUpdateCoroutine(fileEntity: DownloadEntity) {
    fileDao.update(fileEntity)
}
