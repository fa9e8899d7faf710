/*
 * A dialog button handler that shows the ad held in AppConfig.adInstance, or does nothing when
 * none is set.
 */
package app.downloads.fragment

import android.content.DialogInterface
import app.ads.AdInstance
import app.config.AppConfig

class UpgradeClickListener(
    private val fragment: DownloadedItemsFragment,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        AppConfig.adInstance?.let { AdInstance.show(it, fragment.requireActivity(), null, 30) }
    }
}
