package com.telravo.app.features.profile.myworks

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2

/**
 * Keeps the back-arrow lambda in one object so every use shares a single instance rather than
 * creating a new one.
 */
internal object ComposableSingletonsMyWorksScreenKt {
    // Back arrow icon used by the top bar
    val backArrowIcon: @Composable () -> Unit = {
        Icon(
            Iconsax.Outline.ArrowLeft2,
            "返回",
            Modifier.size(22.dp),
            Color(0xFF1F2937)
        )
    }
}
