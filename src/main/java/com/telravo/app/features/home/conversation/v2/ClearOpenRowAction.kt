package com.telravo.app.features.home.conversation.v2

import androidx.compose.runtime.MutableState

private class ClearOpenRowAction(
    private val openRowKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        openRowKey.value = null
    }
}
