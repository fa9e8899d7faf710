package app.download

/**
 * A site that media is extracted from, or an extractor service. name is the key that
 * DownloadUtils.getSourceByName and the remote config use; baseUrl is where requests go, a
 * setting that a run or a test may point at another server.
 */
data class SiteInfo(val name: String, var baseUrl: String)
