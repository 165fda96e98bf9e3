/*
 * Holds composable lambdas that capture no state, so each is built once when the object loads and
 * then reused.
 */
package com.telravo.app.features.groupbuy.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 分类头部与热榜弹层中不捕获状态的 Composable 片段。 */
object ComposableSingletons {
  /**
   * An empty content slot that draws nothing.
   */
  internal val categoryHeaderEmpty: @Composable () -> Unit = {}

  /**
   * Adds an 8 dp vertical gap as a lazy list item.
   */
  internal val hotRankListSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(8.dp))
  }
}
