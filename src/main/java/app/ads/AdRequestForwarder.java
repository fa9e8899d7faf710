package app.ads;

/**
 * Queues each received message as an event on its {@link AdEventQueue}.
 */
public final class AdRequestForwarder implements MessageHandler {
    public final AdEventQueue session;

    public AdRequestForwarder(AdEventQueue eventQueue) {
        this.session = eventQueue;
    }

    @Override
    public final void onResponse(AdMessage message) {
        // Each message becomes a new event tied to the queue it joins.
        session.enqueue(new AdSessionEvent(message, session));
    }
}
