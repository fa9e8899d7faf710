/*
 * Adapts a Mobile Ads SDK AdListener to an AdEventListener, forwarding click, close, load and open
 * events to the callbacks given at construction. On load it also notifies the load listener, if
 * one has been set.
 */
package ads;

import com.google.android.gms.ads.AdListener;

import adevents.AdEventListener;
import adcore.AdLoadListener;

public final class AdListenerBridge {

    public AdEventListener callbacks;
    /**
     * Null until a loader assigns it before a load; only onAdLoaded reads it, after a null check.
     */
    public AdLoadListener listener;

    public AdListenerBridge(AdEventListener callbacks) {
        this.callbacks = callbacks;
    }

    public AdListener adListener =
            new AdListener() {
                @Override
                public final void onAdClicked() {
                    callbacks.onAdClicked();
                }

                @Override
                public final void onAdClosed() {
                    callbacks.onAdClosed();
                }

                @Override
                public final void onAdLoaded() {
                    callbacks.onAdLoaded();

                    if (listener != null) {
                        listener.onAdLoaded();
                    }
                }

                @Override
                public final void onAdOpened() {
                    callbacks.onAdOpened();
                }
            };
}
