package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.net.Uri

/**
 * Shared callback for scans whose resulting uri goes unused.
 * Uri callback that ignores the result, for callers that need no follow-up.
 */
internal object NoOpUriCallback : (Uri) -> Unit {
    override fun invoke(out: Uri) {
        //NO OP
        ignoreUri(out)
    }

    private fun ignoreUri(out: Uri?) {
    }
}
