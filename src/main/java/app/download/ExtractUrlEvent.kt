package app.download

/** Asks the download tab to look at the clipboard again and extract a new link found there. */
class ExtractUrlEvent(val url: String)
