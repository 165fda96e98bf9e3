package com.telravo.app.features.chat.contactcard

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 列表底部留白（24dp）。
 */
val contactCardSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
}
