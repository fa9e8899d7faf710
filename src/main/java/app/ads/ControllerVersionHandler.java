/*
 * Writes the version string from a message into shared SDK state, and copies it into the tracked
 * session's properties when a session exists.
 */
package app.ads;

/**
 * Stores the controller version from a message and records it on the current session.
 */
public final class ControllerVersionHandler implements MessageHandler {
    public final AdController controller;

    public ControllerVersionHandler(AdController controller) {
        this.controller = controller;
    }

    @Override
    public final void onResponse(AdMessage message) {
        ControllerSession session = this.controller.getSessionTracker().session;
        String controllerVersion = message.data.getString("version");
        this.controller.getSdkState().controllerVersion = controllerVersion;
        if (session != null) {
            String currentVersion = this.controller.getSdkState().controllerVersion;
            // Writes under the session's own lock, and reads the version back from SDK state
            // rather than from the local variable.
            synchronized (session) {
                session.properties.put("controllerVersion", currentVersion);
            }
        }
    }
}
