package com.telravo.app.features.chat

import androidx.compose.ui.text.input.TextFieldValue
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same binding as SystemAccountInputChangedRef; a receiver that is not a ChatScreenModel makes invoke
 * throw ClassCastException.
 */
internal class ChatBottomBarInputChangedRef(receiver: Any) :
        FunctionReferenceImpl(
                1,
                receiver,
                ChatScreenModel::class.java,
                "onInputChanged",
                "onInputChanged(Landroidx/compose/ui/text/input/TextFieldValue;)V",
                0
        ),
        (TextFieldValue) -> Any? {
    override fun invoke(value: TextFieldValue) {
        (receiver as ChatScreenModel).onInputChanged(value)
    }
}
