package com.telravo.app.features.merchant.notice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telravo.app.features.merchant.goods.ListFooter

/**
 * 列表底部提示条目的共享内容，作为单例复用。
 */
internal object ComposableSingletonsMerchantNoticeListScreen {
  /** 正在加载下一页。 */
  val loadingFooter: (@Composable LazyItemScope.() -> Unit) =
    { ListFooter("加载中…") }

  /** 已无更多数据。 */
  val endFooter: (@Composable LazyItemScope.() -> Unit) =
    { ListFooter("没有更多了") }
}
