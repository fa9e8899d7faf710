/*
 * Reacts when the download listener's sheet is dismissed, acting only while the browser fragment
 * has an activity.
 */
package app.browser

import app.listener.DownloadListener as DownloadListener2

class FragmentVisibilityTask(private val browserFragment: WebBrowserFragment) : DownloadListener2() {
    override fun onSheetDismissed() {
        if (browserFragment.activity != null) {
            browserFragment.isVisible
        }
    }
}
