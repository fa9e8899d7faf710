package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments.webbrowser

class ShowDownloadUrlsSheetCoroutine(private val fragment: WebBrowserFragment
){
    operator fun invoke() {
        // A hidden fragment's sheet is left untouched.
        if (fragment.isVisible) {
            // Update the data shown in the existing bottom sheet
            fragment.extractDownloadUrlsBottomSheet?.updateDownloadDatas(fragment.downloadDatas)
        }
    }
}
