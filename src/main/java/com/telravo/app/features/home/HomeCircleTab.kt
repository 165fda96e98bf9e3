/*
 * Embeds BubbleCircleScreen in the home tab, remembering one instance so recomposition reuses it.
 */
package com.telravo.app.features.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telravo.app.features.bubblecircle.BubbleCircleScreen

/** 首页「圈子」Tab：内嵌圈子页（子 Tab 由 [HomeScreen.pendingCircleTab] 切换） */
@Composable
internal fun CircleTab() {
    remember { BubbleCircleScreen() }.Content()
}
