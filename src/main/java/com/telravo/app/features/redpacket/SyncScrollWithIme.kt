/*
 * While the keyboard or the keypad is showing, this keeps the content scrolled to its end as the
 * scroll range grows.
 */
package com.telravo.app.features.redpacket

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow

/** 键盘或九宫格展开时，主内容自动滚到最底部；都收起时不处理。 */
@Composable
internal fun SyncScrollWithIme(
  imeVisible: Boolean,
  keypadVisible: Boolean,
  contentScroll: ScrollState,
) {
  LaunchedEffect(imeVisible, keypadVisible) {
    if (!imeVisible && !keypadVisible) return@LaunchedEffect
    // The collector runs until either flag changes. It scrolls only when max is above the current
    // position, so max 300 at value 120 scrolls to 300.
    snapshotFlow { contentScroll.maxValue }.collect { max ->
      if (max > 0 && contentScroll.value < max) contentScroll.scrollTo(max)
    }
  }
}
