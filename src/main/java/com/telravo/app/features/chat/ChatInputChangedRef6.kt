package com.telravo.app.features.chat

import androidx.compose.ui.text.input.TextFieldValue
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to ChatScreenModel.onInputChanged taking one TextFieldValue; the name and
 * signature strings must match that method.
 */
internal class ChatInputChangedRef6(receiver: Any) :
        FunctionReferenceImpl(
                1,
                receiver,
                ChatScreenModel::class.java,
                "onInputChanged",
                "onInputChanged(Landroidx/compose/ui/text/input/TextFieldValue;)V",
                0
        ),
        (TextFieldValue) -> Any? {
    override fun invoke(p0: TextFieldValue) {
        (receiver as ChatScreenModel).onInputChanged(p0)
    }
}
