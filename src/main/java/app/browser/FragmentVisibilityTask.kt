package app.browser

import f7.DownloadListener2

class FragmentVisibilityTask(private val browserFragment: WebBrowserFragment) : DownloadListener2() {
    /**
     * Reads visibility only while the fragment is attached to an activity.
     */
    override fun onTick() {
        if (browserFragment.activity != null) {
            browserFragment.isVisible
        }
    }
}
