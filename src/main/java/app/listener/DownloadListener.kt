package app.listener

/**
 * The options sheet's callback to its host: an option was chosen (its download has started), or
 * the sheet was dismissed. Both do nothing unless overridden.
 */
open class DownloadListener {
    open fun onDownloadOptionClicked() {}

    open fun onSheetDismissed() {}
}
