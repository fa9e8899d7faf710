/*
 * Delivers one custom message, as a type and text pair, to the listener registered for its type in
 * the ad manager.
 */
package app.ads;

import androidx.appcompat.widget.k_2;
import core.Ads;

public final class CustomMessageTask implements Runnable {
    public final String type;
    public final String message;

    @Override
    public final void run() {
        // A runtime exception from the lookup or the listener does not propagate out of run.
        try {
            AdEventListener customMessageListener = Ads.getManager().customMessageListeners.get(type);

            // With no listener for the type, the message is dropped.
            if (customMessageListener != null) {
                k_2 customMessage = new k_2(type, message);
                customMessageListener.onCustomMessage(customMessage);
            }
        } catch (RuntimeException runtimeException) {
            // ignore
        }

    }

    public CustomMessageTask(String type, String message) {
        this.type = type;
        this.message = message;
    }
}
