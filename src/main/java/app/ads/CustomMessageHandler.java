/*
 * Registers itself when built as the handler for custom controller messages, then posts each
 * message's type and text as a task.
 */
package app.ads;

import core.Ads;

public final class CustomMessageHandler implements MessageHandler {
    public CustomMessageHandler() {
        CustomMessageHandler messageHandler = this;
        String MESSAGE_CUSTOM_MESSAGE_RECEIVED = "CustomMessage.controller_send";
        Ads.addMessageHandler(MESSAGE_CUSTOM_MESSAGE_RECEIVED, messageHandler);
    }

    @Override
    public final void onResponse(AdMessage message) {
        JsonObjectWrapper data = message.data;
        String messageType = data.getString("type");
        String msg = data.getString("message");
        // Delivery happens later in the posted task, not here.
        AdExecutor.post(new CustomMessageTask(messageType, msg));
    }
}
