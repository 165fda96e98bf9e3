/*
 * Renders the withdrawal row for index i of the list and ignores the item scope.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telravo.app.api.model.WithdrawRecord

/** 提现记录 LazyColumn items DSL 的 content lambda */
internal class WithdrawRecordItemContent(
    private val items: List<Any?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Unchecked cast: an element that is not a WithdrawRecord throws here.
        WithdrawRecordRow(items[i] as WithdrawRecord)
    }
}
