/*
 * Holds one shared lazy-list footer lambda that shows a loading label through ListFooter.
 */
package com.telravo.app.features.merchant.goods

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMerchantCardScreen {
    var loadingFooter: @Composable (LazyItemScope.() -> Unit) = {
        ListFooter("加载中…")
    }
}
