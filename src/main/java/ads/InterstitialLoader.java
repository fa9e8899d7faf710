/*
 * Loads and shows an interstitial ad for the config's ad unit. The constructor creates the ad and
 * a bridge around the event callbacks. performLoad attaches the bridge and stores the load
 * listener before starting the load, so the listener is in place when onAdLoaded fires. show
 * displays the ad only once it is loaded and otherwise reports a not-loaded error.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import adcore.AdConfig;
import adcore.AdLoadListener;
import adevents.AdErrors;
import adevents.AdEventListener;
import adevents.ErrorHandler;
import app.ads.signals.SignalBucket;

public final class InterstitialLoader extends BaseAdLoader {

    public AdListenerBridge callback;
    public InterstitialAd interstitialAd;


    public InterstitialLoader(Context context, SignalBucket signal, AdConfig request, ErrorHandler errorHandler, AdEventListener callbacks) {
        super(context, request, signal, errorHandler);
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(request.adUnitId);
        this.callback = new AdListenerBridge(callbacks);
    }

    @Override public final void show(Activity unused) {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            errorHandler.handleError(AdErrors.notLoaded(config));
        }
    }

    @Override public final void performLoad(AdLoadListener loadListener, AdRequest request) {
        interstitialAd.setAdListener(callback.adListener);
        callback.listener = loadListener;
        interstitialAd.loadAd(request);
    }
}
