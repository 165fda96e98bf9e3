package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

class SelectedChipItem(
    private val items: List<ShareTarget>,
    private val selected: SnapshotStateList<ShareTarget>,
    private val friendResults: SnapshotStateList<ShareFriend>,
    private val sending: MutableState<Boolean>,
    private val query: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index beyond items throws.
        val item = items[index]

        // The remove handler is a SelectTargetAction remembered per item, so a new one is built
        // only when the item at this index changes by equality.
        SelectedChip(
            target = item,
            onRemove = remember(item) { SelectTargetAction(item, selected, friendResults, sending, query) },
        )
    }
}
