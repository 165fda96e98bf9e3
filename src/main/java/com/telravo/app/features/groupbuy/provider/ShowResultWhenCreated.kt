/*
 * Raises the showResult flag once a created draft is present.
 */
package com.telravo.app.features.groupbuy.provider

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telravo.app.api.model.GroupBuyProviderDraft

internal fun showResultWhenCreated(created: State<GroupBuyProviderDraft?>, showResult: MutableState<Boolean>) {
    // A null draft leaves the flag as it is, and this function never sets it back to false.
    if (created.value != null) {
        showResult.value = true
    }
}
