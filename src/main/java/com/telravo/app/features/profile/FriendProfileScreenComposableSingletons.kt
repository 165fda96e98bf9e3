/*
 * Keeps fixed lazy-list item contents for the friend profile tabs as fields of an object, so each
 * lambda is created once and the same instance is reused. Posts have only loading and empty
 * entries, while works, goods and group-buy also have a footer. Every loading and footer entry
 * renders FriendProfileTabLoading.
 */
package com.telravo.app.features.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telravo.app.features.airole.components.RoleEmptyWorks

// FriendProfileScreen 列表中各 tab 共用的加载骨架与空态条目。
internal object `ComposableSingletons_FriendProfileScreenKt` {
  val postsLoadingItem: @Composable LazyItemScope.() -> Unit = {
    FriendProfileTabLoading()
  }

  /**
   * Posts use their own empty view instead of RoleEmptyWorks.
   */
  val postsEmptyItem: @Composable LazyItemScope.() -> Unit = {
    FriendProfilePostsEmpty()
  }

  val worksLoadingItem: @Composable LazyItemScope.() -> Unit = {
    FriendProfileTabLoading()
  }

  /**
   * RoleEmptyWorks gets two strings: a headline that TA has no works yet, and a hint to browse
   * others' creations.
   */
  val worksEmptyItem: @Composable LazyItemScope.() -> Unit = {
    RoleEmptyWorks("TA 还没有发布作品", "去广场看看别人的创作吧")
  }

  /**
   * The footer draws the same view as worksLoadingItem.
   */
  val worksFooterItem: @Composable LazyItemScope.() -> Unit = {
    FriendProfileTabLoading()
  }

  val goodsLoadingItem: @Composable LazyItemScope.() -> Unit = {
    FriendProfileTabLoading()
  }

  val goodsEmptyItem: @Composable LazyItemScope.() -> Unit = {
    RoleEmptyWorks("TA 的店铺还没有上架商品", "过些天再来看看")
  }

  val goodsFooterItem: @Composable LazyItemScope.() -> Unit = {
    FriendProfileTabLoading()
  }

  val groupBuyLoadingItem: @Composable LazyItemScope.() -> Unit = {
    FriendProfileTabLoading()
  }

  val groupBuyEmptyItem: @Composable LazyItemScope.() -> Unit = {
    RoleEmptyWorks("TA 还没有上架团购套餐", "商家上新后会显示在这里")
  }

  val groupBuyFooterItem: @Composable LazyItemScope.() -> Unit = {
    FriendProfileTabLoading()
  }
}
