package com.telravo.app.features.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telravo.app.features.airole.components.RoleEmptyWorks

// FriendProfileScreen 列表中各 tab 共用的加载骨架与空态条目。
internal object `ComposableSingletons_FriendProfileScreenKt` {
  /**
   * Each value is a fixed item body that captures nothing, so one instance is shared and reused on
   * every recomposition.
   */
  val `lambda$_664650651`: @Composable LazyItemScope.() -> Unit = {
    FriendProfileTabLoading()
  }

  /**
   * The posts empty state has its own composable instead of RoleEmptyWorks.
   */
  val `lambda$1400512526`: @Composable LazyItemScope.() -> Unit = {
    FriendProfilePostsEmpty()
  }

  val `lambda$_2048697508`: @Composable LazyItemScope.() -> Unit = {
    FriendProfileTabLoading()
  }

  /**
   * RoleEmptyWorks takes a title, then a hint line; works, shop goods and group-buy packages each
   * pass their own pair.
   */
  val `lambda$_1701775163`: @Composable LazyItemScope.() -> Unit = {
    RoleEmptyWorks("TA 还没有发布作品", "去广场看看别人的创作吧")
  }

  val `lambda$_1975339520`: @Composable LazyItemScope.() -> Unit = {
    FriendProfileTabLoading()
  }

  val `lambda$1014977245`: @Composable LazyItemScope.() -> Unit = {
    FriendProfileTabLoading()
  }

  val `lambda$1361899590`: @Composable LazyItemScope.() -> Unit = {
    RoleEmptyWorks("TA 的店铺还没有上架商品", "过些天再来看看")
  }

  val `lambda$1088335233`: @Composable LazyItemScope.() -> Unit = {
    FriendProfileTabLoading()
  }

  val `lambda$_216315298`: @Composable LazyItemScope.() -> Unit = {
    FriendProfileTabLoading()
  }

  val `lambda$130607047`: @Composable LazyItemScope.() -> Unit = {
    RoleEmptyWorks("TA 还没有上架团购套餐", "商家上新后会显示在这里")
  }

  val `lambda$_142957310`: @Composable LazyItemScope.() -> Unit = {
    FriendProfileTabLoading()
  }
}
