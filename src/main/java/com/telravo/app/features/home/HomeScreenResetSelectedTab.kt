/*
 * Keeps the selected tab valid after circle is turned off.
 */
package com.telravo.app.features.home

import androidx.compose.runtime.MutableState

// 圈功能标志关闭时，若当前选中的是圈选项卡（索引 2），则切回索引 0。
private fun resetSelectedTabIfCircleDisabled(
    circleEnabled: Boolean,
    selectedTab: MutableState<Int>,
) {
    // Example: tab 2 with circle disabled becomes 0; tab 1, or tab 2 with circle enabled, stays
    // put.
    if (!circleEnabled && selectedTab.value == 2) {
        selectedTab.value = 0
    }
}
