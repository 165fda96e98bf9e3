/*
 * Adapts ChatScreenModel.sendMessage into a no-argument function object for callbacks.
 */
package com.telravo.app.features.chat

private class ChatScreenSendMessageAction(private val receiver: ChatScreenModel) :
    () -> Unit {
    override fun invoke() = receiver.sendMessage()
}
