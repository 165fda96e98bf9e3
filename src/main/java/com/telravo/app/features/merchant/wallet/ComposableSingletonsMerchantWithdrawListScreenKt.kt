/*
 * Holds one shared item lambda that passes a loading caption to ListFooter. It is created once
 * with the object.
 */
package com.telravo.app.features.merchant.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object `ComposableSingletons_MerchantWithdrawListScreenKt` {
  internal val loadingFooter: @Composable LazyItemScope.() -> Unit = {
    ListFooter("加载中…")
  }
}
