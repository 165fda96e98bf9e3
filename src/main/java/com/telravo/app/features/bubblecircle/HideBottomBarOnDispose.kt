/*
 * When this composable leaves the composition, it resets both shared home-screen flags (bottom-bar
 * hiding and light nav chrome) to false.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.Composable

import com.telravo.app.features.home.HomeScreen

/** 离开时恢复底栏显示与顶栏样式。 */
@Composable
fun HideBottomBarOnDispose() {
    androidx.compose.runtime.DisposableEffect(Unit) {
        onDispose {
            HomeScreen.hideBottomBar.value = false
            HomeScreen.lightNavChrome.value = false
        }
    }
}
