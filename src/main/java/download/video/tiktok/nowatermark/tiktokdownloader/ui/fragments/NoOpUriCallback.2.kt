package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.net.Uri

/**
 * Shared callback for scans whose resulting uri goes unused.
 */
object NoOpUriCallback : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        //NO OP
    }
}
