/*
 * A plain holder for native ad rows, which DownloadingItemAdapter fills at bind time.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.adapters

import android.view.View

class NativeAdHolder(v: View): BaseItemHolder(v) {

}
