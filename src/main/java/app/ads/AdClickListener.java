/*
 * Opens the ad session's click URL when a view is clicked, then reports the click under that
 * session's id.
 */
package app.ads;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import core.Ads;

public final class AdClickListener implements View.OnClickListener {
    public final AdSession ad;

    @Override
    public final void onClick(View view) {
        // The URL is opened before the click is reported to the notifier.
        AdExecutor.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(ad.clickUrl)));
        IAdEventNotifier listener = Ads.getManager().getNotifier();
        String idString = ad.getAdSessionId();
        listener.reportClick(idString);
    }

    public AdClickListener(AdSession ad) {
        this.ad = ad;
    }
}
