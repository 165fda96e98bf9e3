/*
 * Holds fixed Compose content for lazy list items on the merchant wallet screen: two loading
 * spinners, an empty-state message and a loading caption. Each value is created once, when the
 * object is first used, so every reference gets the same lambda instance.
 */
package com.telravo.app.features.merchant.wallet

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
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading

internal object `ComposableSingletons_MerchantWalletScreenKt` {
  internal val overviewLoading: @Composable LazyItemScope.() -> Unit = {
    ShopLoading()
  }

  /**
   * Same body as the lambda above, kept as a separate value.
   */
  internal val recordsLoading: @Composable LazyItemScope.() -> Unit = {
    ShopLoading()
  }

  internal val noRecordsState: @Composable LazyItemScope.() -> Unit = {
    ShopEmptyState("还没有流水")
  }

  /**
   * The text fills the row's width, so centred alignment puts it mid-row, 8 dp in from each edge.
   */
  internal val loadingMoreLabel: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "加载中…",
      color = ShopColors.hintText,
      fontSize = 12.sp,
      textAlign = TextAlign.Center,
      modifier = Modifier.Companion.fillMaxWidth().padding(8.dp),
    )
  }
}
