/*
 * Marks a fixed row open by writing its key into openRowKey; entry must be a ListEntry.Fixed or
 * the cast throws.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.runtime.MutableState

private class OpenFixedRowAction(
    private val entry: ListEntry,
    private val openRowKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        openRowKey.value = (entry as ListEntry.Fixed).key
    }
}
