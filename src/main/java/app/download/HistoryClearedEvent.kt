package app.download

/** Settings asks the browser to clear its history. */
class HistoryClearedEvent
