/*
 * Holds one shared composable lambda that draws HomeRecommendHeader as an item of a lazy staggered
 * grid.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope

internal object `ComposableSingletons_GroupBuyHomeScreenKt` {
  internal val recommendHeader: @Composable LazyStaggeredGridItemScope.() -> Unit = {
    HomeRecommendHeader()
  }
}
