package com.telravo.app.features.profile.mine

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

/** 返回按钮图标。 */
internal val backArrowIcon: @Composable () -> Unit = {
    Icon(
        Iconsax.Outline.ArrowLeft,
        contentDescription = "\u8fd4\u56de",
        modifier = Modifier.size(18.dp),
        tint = Color(0xFF374151),
    )
}
