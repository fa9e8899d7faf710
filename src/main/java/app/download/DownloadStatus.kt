/*
 * Names the states of a download, each with a fixed Int code that does not follow declaration
 * order.
 */
package app.download

enum class DownloadStatus(val status: Int) {
    DOWNLOADED(1),              // downloaded
    DOWNLOADING(2),             // downloading
    PAUSED(3),                  // paused
    CANCELLED(4),
    FAILED(9),
    WAITING(8)                 // waiting
}
