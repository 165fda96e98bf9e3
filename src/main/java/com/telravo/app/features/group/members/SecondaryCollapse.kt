/*
 * Collapses the open member row by setting the shared expanded user id to null.
 */
package com.telravo.app.features.group.members

import androidx.compose.runtime.MutableState

private class SecondaryCollapse(
    private val expandedUserIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        expandedUserIdState.value = null
    }
}
