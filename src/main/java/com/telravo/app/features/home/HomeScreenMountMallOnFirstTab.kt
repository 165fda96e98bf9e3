/*
 * Mirrors the group-buy helper, updating a separate state that records mall mounting.
 */
package com.telravo.app.features.home

import androidx.compose.runtime.MutableState

// 选中索引 1 的选项卡且该选项卡显示商城时，标记商城已挂载；之后不再复位。
private fun mountMallOnFirstTab(
    firstTabShowsMall: Boolean,
    selectedTab: MutableState<Int>,
    mallMounted: MutableState<Boolean>,
) {
    // Example: tab 1 selected with firstTabShowsMall false performs no write.
    if (selectedTab.value == 1 && firstTabShowsMall) {
        mallMounted.value = true
    }
}
