/*
 * Routes a mall request to one of HomeScreen's main tabs by writing its shared state. The circle
 * tab is chosen only when four switches are all on.
 */
package com.telravo.app.features.miniprogram

import com.telravo.app.api.AppConfigApi
import com.telravo.app.features.groupbuy.GroupBuyConfigStore
import com.telravo.app.features.home.HomeScreen

/// 快捷方式：切换 HomeScreen 的主 Tab 进入商城。
object MiniProgramShortcut {
    private const val HOME_TAB_FIRST = 1
    private const val HOME_TAB_CIRCLE = 2

    /// 切到商城。仅当「圈子互换」开 + 圈子模块开 + 商城开 + 团购渠道开 时进圈子内嵌商城，
    /// 否则进首页 Tab。开关值来自 [AppConfigApi] 缓存 + [GroupBuyConfigStore.config]。
    fun requestMall() {
        val system = AppConfigApi.cachedSystemSettings
        val toCircle = system.shopGroupBuySwap && system.circleEnabled && system.mallSwitch &&
            GroupBuyConfigStore.config.value.channelEnabled
        if (toCircle) {
            // 圈子内的商城子 Tab
            HomeScreen.pendingCircleTab.value = 4
            HomeScreen.selectedTabState.value = HOME_TAB_CIRCLE
        } else {
            HomeScreen.selectedTabState.value = HOME_TAB_FIRST
        }
    }
}
