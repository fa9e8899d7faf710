/*
 * Builds the ad request shared by ad loaders. loadAd wraps the signal token and the config's ad
 * info id in an AdRequest and hands it to the subclass's performLoad. With no signal bucket, no
 * request is made and a missing-signal error goes to the error handler instead.
 */
package ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.AdInfo;

import adcore.AdConfig;
import adcore.AdLoadListener;
import adcore.AdLoader;
import adevents.AdErrors;
import adevents.ErrorHandler;
import app.ads.signals.SignalBucket;

public abstract class BaseAdLoader implements AdLoader {

    public Context context;
    public AdConfig config;
    public SignalBucket adInfo;
    public ErrorHandler errorHandler;


    public BaseAdLoader(Context context, AdConfig config, SignalBucket signal, ErrorHandler errorHandler) {
        this.context = context;

        this.config = config;
        this.adInfo = signal;
        this.errorHandler = errorHandler;
    }


    /**
     * Called only from loadAd, with a request already built; subclasses start the SDK load here.
     */
    public abstract void performLoad(AdLoadListener loadCallback, AdRequest request);



   public final void loadAd(final AdLoadListener callback) {
        if (adInfo != null) {
            com.google.android.gms.ads.query.AdInfo adInforequest = new AdInfo(adInfo.signalToken, config.adInfoId);

            final AdRequest request = new AdRequest.Builder()
                    .setAdInfo(adInforequest)
                    .build();

            performLoad(callback, request);

        } else {
            errorHandler.handleError(AdErrors.missingSignal(config));
        }
    }
}
