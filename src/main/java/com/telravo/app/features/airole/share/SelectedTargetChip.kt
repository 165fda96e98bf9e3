/*
 * Shows a chip for one selected target; its action passes that target and the shared screen state
 * to AiRoleForwardScreen.toggle.
 */
package com.telravo.app.features.airole.share

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
internal fun LazyItemScope.SelectedTargetChip(
    target: ShareTarget,
    selected: SnapshotStateList<ShareTarget>,
    friendResults: SnapshotStateList<ShareFriend>,
    sending: MutableState<Boolean>,
    query: MutableState<String>
) {
    SelectedChip(
        target,
        remember(target) { { AiRoleForwardScreen.toggle(selected, friendResults, sending, query, target) } }
    )
}
