/*
 * Wraps a ChatScreenModel as a no-argument function that calls its sendMessage when invoked.
 */
package com.telravo.app.features.chat

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SystemAccountSendMessageRef(receiver: Any) :
        FunctionReferenceImpl(
                0,
                receiver,
                ChatScreenModel::class.java,
                "sendMessage",
                "sendMessage()V",
                0
        ),
        () -> Any? {
    /**
     * The receiver cast throws ClassCastException unless the receiver is a ChatScreenModel.
     */
    override fun invoke() {
        (receiver as ChatScreenModel).sendMessage()
    }
}
