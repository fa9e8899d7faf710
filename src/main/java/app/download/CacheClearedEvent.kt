package app.download

/** Settings asks the browser to clear its cache. */
class CacheClearedEvent
