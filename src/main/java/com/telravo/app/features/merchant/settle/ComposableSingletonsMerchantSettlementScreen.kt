/*
 * Supplies three fixed lazy-list item bodies for the settlement list: a loading spinner, a small
 * centered "loading" caption, and a note saying the three amount totals count every record and
 * ignore the filters below. None of the lambdas captures any state, so each object field holds one
 * instance that is reused wherever it is placed in a list.
 */
package com.telravo.app.features.merchant.settle

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopLoading

/**
 * Capture-free lazy-list item lambdas used by the merchant settlement screen.
 */
object ComposableSingletonsMerchantSettlementScreen {
    val loadingIndicator: @Composable LazyItemScope.() -> Unit = {
        ShopLoading()
    }

    /**
     * Fills the row width so that TextAlign.Center centers the caption across the whole list row,
     * not just within the text's own bounds.
     */
    val loadingLabel: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "加载中…",
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            color = ShopColors.hintText,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }

    val hintNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "三档金额为全量统计，不受下方筛选影响",
            modifier = Modifier.padding(horizontal = 4.dp),
            color = ShopColors.hintText,
            fontSize = 11.sp,
        )
    }
}
