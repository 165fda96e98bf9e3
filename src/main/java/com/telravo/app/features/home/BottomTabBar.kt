/*
 * Draws the home screen's bottom tab row: text labels, a message count badge on tab 0, and a
 * background that fades between black and white in 180 ms. BottomTabBar gets the selected tab id
 * and reports single and double taps through callbacks. bottomBarIsDark works out the dark flag
 * from the selected tab and shared state, and BottomBarGestureScrim paints a strip of the same
 * animated color at the bottom of its parent Box. The constants and bottomBarOffsetDp relate the
 * bar height to a vertical offset capped by the navigation bar inset.
 */
package com.telravo.app.features.home

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Badge
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val BOTTOM_BAR_OFFSET_Y: Dp = 12.dp

val BOTTOM_BAR_HEIGHT: Dp = 52.dp

/**
 * Bar height minus offset plus 4dp: 52 - 12 + 4 = 44dp.
 */
val BOTTOM_BAR_CONTENT_INSET: Dp = (BOTTOM_BAR_HEIGHT - BOTTOM_BAR_OFFSET_Y) + 4.dp

@Composable
internal fun BottomTabBar(
  selectedTab: Int, onTabSelected: (Int) -> Unit, onTabDoubleTap: (Int) -> Unit = {}, messageBadgeCount: Int = 0, circleEnabled: Boolean = true, firstTabLabel: String = "好友", dark: Boolean = false
) {
  // The second value is a fixed tab id, not a position. When circleEnabled is false, id 2 is
  // dropped, so the last of the three tabs still reports 3.
  val tabs = if (circleEnabled) listOf("消息" to 0, firstTabLabel to 1, "发现" to 2, "我的" to 3) else listOf("消息" to 0, firstTabLabel to 1, "我的" to 3)
  // 底栏背景：dark 时黑，否则白；文字颜色按背景亮度取对比色。
  val chromeColor by animateColorAsState(if (dark) Color.Black else Color.White, tween(180), label = "bottomBarChrome")
  // Text color follows the animated background, so during the fade it flips once, when luminance
  // crosses 0.5.
  val selectedColor = if (chromeColor.luminance() < 0.5f) Color.White else Color.Black
  val unselectedColor = if (chromeColor.luminance() < 0.5f) Color.White.copy(alpha = 0.65f) else Color(0xFF64748B)
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(BOTTOM_BAR_HEIGHT)
      .background(chromeColor),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top
  ) {
    tabs.forEach { (label, index) ->
      val selected = selectedTab == index
      val badge = if (index == 0) messageBadgeCount else 0
      // The pointerInput block is keyed only on selected and index, so reading the callbacks
      // through updated state makes it call the latest lambdas without restarting gesture
      // detection.
      val currentOnTap by rememberUpdatedState(onTabSelected)
      val currentOnDoubleTap by rememberUpdatedState(onTabDoubleTap)
      
      // Changing selected restarts pointerInput, so the double-tap handler exists only on the
      // current tab. While it exists, a single tap there waits for the double-tap timeout before
      // firing.
      Box(
        modifier = Modifier
          .weight(1f)
          .fillMaxHeight()
          .pointerInput(selected, index) {
            // 手动处理双击与单击；双击仅在当前 Tab 已选中时生效
            detectTapGestures(
              onDoubleTap = if (selected) { { _ -> currentOnDoubleTap(index) } } else null,
              onTap = { currentOnTap(index) }
            )
          }
          .semantics(mergeDescendants = true) {
            this.selected = selected
            role = Role.Tab
            // Lets accessibility services select the tab; returning true reports the action as
            // handled.
            onClick {
              onTabSelected(index)
              true
            }
          },
        contentAlignment = Alignment.Center
      ) {
        val weight = if (selected) FontWeight.Bold else FontWeight.SemiBold
        
        Text(
          text = label,
          color = if (selected) selectedColor else unselectedColor,
          fontSize = 16.sp,
          fontWeight = weight,
          letterSpacing = 0.3.sp,
          lineHeight = 22.sp,
          maxLines = 1
        )
        // Only tab 0 gets a count; zero or a negative count hides the badge.
        if (badge > 0) {
          Badge(
            modifier = Modifier
              .align(Alignment.TopCenter)
              .offset(x = 34.dp, y = 11.dp),
            containerColor = Color(0xFFE5405E),
            contentColor = Color.White
          ) {
            // Caps the display, e.g. 42 shows "42" and 120 shows "99+".
            Text(
              text = if (badge > 99) "99+" else badge.toString(),
              fontSize = 9.sp,
              fontWeight = FontWeight.Medium
            )
          }
        }
      }
    }
  }
}

/**
 * The caller supplies the height; the color uses the same 180 ms fade as the bar.
 */
@Composable
internal fun BoxScope.BottomBarGestureScrim(dark: Boolean, height: Dp) {
  val color by animateColorAsState(if (dark) Color.Black else Color.White, tween(180), label = "bottomBarGestureScrim")
  Box(
    modifier = Modifier
      .align(Alignment.BottomCenter)
      .fillMaxWidth()
      .height(height)
      .background(color)
  )
}

// 底部导航是否走黑色模式。
// 规则：圆形 Tab 打开（circleEnabled=true）时，仅当当前页是「发现」(2)
// 且 lightNavChrome 为 false 时为黑；其余页保持白底栏。
// circle 关闭时恒为 false。
internal fun bottomBarIsDark(selectedTab: Int, circleEnabled: Boolean): Boolean {
  // Example: circle on, tab 2, lightNavChrome false gives true; any other tab gives false.
  return circleEnabled && selectedTab == 2 && !HomeScreen.lightNavChrome.value
}

fun bottomBarOffsetDp(navBarsBottom: Dp): Dp {
  // Caps the offset at 12dp, e.g. an inset of 24dp gives 12dp and an inset of 0dp gives 0dp.
  return minOf(BOTTOM_BAR_OFFSET_Y, navBarsBottom)
}
