/*
 * Builds Runnables: two place a loaded ad view into a container and then report the holder's ad,
 * and one fetches a JSON key set over HTTP and signals a waiting thread. The network task returns
 * its value through a shared Ref that the caller reads after waiting on the same lock and
 * condition.
 */
package app.ads.util

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import app.ads.callback.ResultCallback
import app.util.AppRateManager
import com.ironsource.mediationsdk.IronSourceBannerLayout
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref
import org.json.JSONObject

fun createBannerTask(
    bannerHolder: BannerHolder,
    bannerAdView: Ref.ObjectRef<Any?>,
    containerView: RelativeLayout,
    lp: RelativeLayout.LayoutParams,
    callback: ResultCallback?
) = Runnable {
    // The element must be a ViewGroup, or this cast throws before anything is added; the holder is
    // attached before the view enters the layout.
    bannerHolder.attachTo(bannerAdView.element as ViewGroup)
    containerView.addView(bannerAdView.element as View, lp)
    (bannerAdView.element as? IronSourceBannerLayout)?.visibility = View.VISIBLE
    callback?.onResult(bannerHolder.ad)
}

fun createMrecTask(
    bannerHolder: BannerHolder,
    mrecAdView: Ref.ObjectRef<Any?>,
    containerView: RelativeLayout,
    lp: RelativeLayout.LayoutParams,
    callback: ResultCallback?
) = Runnable {
    // Same steps as the banner task, applied to the MREC view.
    bannerHolder.attachTo(mrecAdView.element as ViewGroup)
    containerView.addView(mrecAdView.element as View, lp)
    (mrecAdView.element as? IronSourceBannerLayout)?.visibility = View.VISIBLE
    callback?.onResult(bannerHolder.ad)
}

// Downloads the key set, stores the entry for the given key id and wakes the waiting thread.
fun createNetworkTask(
    openIdKeyUrl: URL,
    kid: String,
    result: Ref.ObjectRef<String?>,
    lock: Lock,
    done: Condition
) = Runnable {
    val conn = openIdKeyUrl.openConnection() as HttpURLConnection
    try {
        val body = conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
        conn.inputStream.close()
        // A missing key id stores an empty string; any exception leaves the result unchanged.
        result.element = JSONObject(body).optString(kid)
    } catch (e: Exception) {
        Log.d(
            AppRateManager::class.java.name,
            e.message ?: "Error getting public key"
        )
    } finally {
        conn.disconnect()
        // Signalling in finally wakes the waiter on failure too, and signal needs the lock held.
        lock.withLock { done.signal() }
    }
}
