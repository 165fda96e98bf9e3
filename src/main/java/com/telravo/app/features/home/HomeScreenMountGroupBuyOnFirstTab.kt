/*
 * Sets a Compose state flag that this helper only ever turns on.
 */
package com.telravo.app.features.home

import androidx.compose.runtime.MutableState

// 与商城相同：选中索引 1 的选项卡且该选项卡显示群购时，标记群购已挂载。
private fun mountGroupBuyOnFirstTab(
    firstTabShowsGroupBuy: Boolean,
    selectedTab: MutableState<Int>,
    groupBuyMounted: MutableState<Boolean>,
) {
    // Both conditions are needed; e.g. tab 1 showing the mall leaves this flag unchanged.
    if (selectedTab.value == 1 && firstTabShowsGroupBuy) {
        groupBuyMounted.value = true
    }
}
