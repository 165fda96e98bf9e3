/*
 * Wraps a ChatScreenModel as a one-argument function that passes each text field value to its
 * onInputChanged.
 */
package com.telravo.app.features.chat

import androidx.compose.ui.text.input.TextFieldValue
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SystemAccountInputChangedRef(receiver: Any) :
        FunctionReferenceImpl(
                1,
                receiver,
                ChatScreenModel::class.java,
                "onInputChanged",
                "onInputChanged(Landroidx/compose/ui/text/input/TextFieldValue;)V",
                0
        ),
        (TextFieldValue) -> Any? {
    /**
     * A receiver that is not a ChatScreenModel throws ClassCastException here.
     */
    override fun invoke(value: TextFieldValue) {
        (receiver as ChatScreenModel).onInputChanged(value)
    }
}
