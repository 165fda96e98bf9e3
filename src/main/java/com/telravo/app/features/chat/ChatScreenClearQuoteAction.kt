/*
 * Adapts ChatScreenModel.clearQuote into a no-argument function object for callbacks.
 */
package com.telravo.app.features.chat

private class ChatScreenClearQuoteAction(private val receiver: ChatScreenModel) :
    () -> Unit {
    override fun invoke() = receiver.clearQuote()
}
