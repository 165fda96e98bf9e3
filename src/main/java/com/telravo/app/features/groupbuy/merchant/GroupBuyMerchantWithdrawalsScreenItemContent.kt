/*
 * Renders the withdrawal record card for one list index as lazy list item content.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telravo.app.api.model.GroupBuyMerchantWithdraw

// region 提现记录
internal class GroupBuyMerchantWithdrawalsScreenItemContent(
    private val items: List<GroupBuyMerchantWithdraw>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or List.get throws; scope is unused.
        val item = items[index]
        WithdrawRecordCard(item)
    }
}

// endregion
