/*
 * Holds one shared lazy-list item lambda that adds a blank 80 dp spacer. The same instance is
 * reused wherever it is passed.
 */
package com.telravo.app.features.group

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMultiMemberActionScreen {
  @JvmField
  val bottomSpacer: @Composable LazyItemScope.() -> Unit = @Composable {
    Spacer(Modifier.height(80.dp))
  }
}
