/*
 * Renders the target row at a given index of a fixed list. It reads the sending flag from a State
 * each time it composes, and remembers the click lambda per model and target so the lambda keeps
 * its identity across recompositions.
 */
package com.telravo.app.features.chat.productshare

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class ShareTargetItemContent(
    private val items: List<ShareTarget>,
    private val screenModel: ShareProductScreenModel,
    private val isSending: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val target = items[index]
        val sending = isSending.value
        val onClick = remember(screenModel, target) {
            { screenModel.shareTo(target) }
        }
        ShareProductTargetItem(
            target = target,
            isSending = sending,
            onClick = onClick,
        )
    }
}
