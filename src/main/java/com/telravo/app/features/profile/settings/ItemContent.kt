/*
 * Renders one lazy-list row by index as a RecordCard with a click action.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telravo.app.api.model.TransactionRecord

/** 按索引渲染一条交易记录卡片，点击进入详情 */
internal class ItemContent(private val items: List<TransactionRecord>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val localItem = items[index]
        // Because remember is keyed on the record, one OpenRecordAction is kept across
        // recompositions, and a new one is created only when the item at this index changes.
        val onClick = remember(localItem) { OpenRecordAction(localItem) }
        RecordCard(localItem, onClick)
    }
}
