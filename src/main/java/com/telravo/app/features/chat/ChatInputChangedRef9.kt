package com.telravo.app.features.chat

import androidx.compose.ui.text.input.TextFieldValue
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same binding as ChatInputChangedRef6; a receiver that is not a ChatScreenModel makes invoke
 * throw ClassCastException.
 */
internal class ChatInputChangedRef9(receiver: Any) :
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
