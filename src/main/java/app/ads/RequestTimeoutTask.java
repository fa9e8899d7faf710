/*
 * Runs once a request's time limit passes: it drops the session from the manager's pending
 * requests and, if a listener is still registered, fails the request, sends a failure message and
 * logs the timing.
 */
package app.ads;

import app.billing.AppEventsUtils;
import core.Ads;

/**
 * Checks if ad request was not filled in due time and notifies ad consumer.
 */
public final class RequestTimeoutTask implements Runnable {
    public final AdSessionManager adManager;
    public final String adSessionId;
    public final String zoneId;
    public final long timeoutMs;

    @Override
    public final void run() {
        adManager.pendingRequests.remove(adSessionId);
        // Removing the listener doubles as the check: a null result means no listener remains for
        // this id, so nothing else runs.
        AdRequestListenerData adRequestListenerData = adManager.requestListeners.remove(adSessionId);
        if (adRequestListenerData != null) {
            adRequestListenerData.onRequestNotFilled(AdErrors.getZone(zoneId));

            JsonObjectWrapper data = new JsonObjectWrapper();
            AppEventsUtils.putString2(data, "id", adSessionId);
            AppEventsUtils.putString2(data, "zone_id", zoneId);
            AppEventsUtils.putInteger2(data, "type", 1);
            AppEventsUtils.putInteger2(data, "request_fail_reason", 26);
            
            // The message bundles the id, the zone id, type 1 and the fixed failure reason code
            // set above.
            AdMessage message = new AdMessage("AdSession.on_request_failure", 1, data);
            message.send();

            // The log joins the manager's configured timeout with this task's allowed time, e.g.
            // "Timeout set to: 5000 ms. AdView request time allowed: 5000 ms. " before the failure
            // line.
            String timeoutInfo = android.support.v4.media.a_2.s("Timeout set to: ")
                    .append(Ads.getManager().adViewTimeout).append(" ms. ").toString();
            String allowedInfo = "AdView request time allowed: " + timeoutMs + " ms. ";
            String failureInfo = "AdView with adSessionId(" + adSessionId + ") - request failed.";
            com.ironsource.adapters.ironsource.a_2.o(0, 0,
                    "RequestNotFilled called due to a native timeout. " + timeoutInfo + allowedInfo + failureInfo,
                    true);
        } 
    }

    public RequestTimeoutTask(AdSessionManager adManager, String adSessionId, String zoneId, long timeoutMs) {
        this.adManager = adManager;
        this.adSessionId = adSessionId;
        this.zoneId = zoneId;
        this.timeoutMs = timeoutMs;
    }
}
