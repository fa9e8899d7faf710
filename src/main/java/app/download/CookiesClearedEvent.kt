package app.download

/** Settings has removed every browser cookie; the browser drops what it holds of them. */
class CookiesClearedEvent
