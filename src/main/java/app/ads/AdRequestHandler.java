package app.ads;

/**
 * Queues each received message as an event on its {@link AdEventQueue}.
 */
public final class AdRequestHandler implements MessageHandler {
    public final AdEventQueue session;

    public AdRequestHandler(AdEventQueue session) {
        this.session = session;
    }

    @Override
    public final void onResponse(AdMessage message) {
        // Each message becomes a new event bound to this same queue.
        session.enqueue(new AdSessionEvent(message, session));
    }
}
