/*
 * Holds one composable lambda that draws a 24 dp outline left-arrow icon, described as "返回" and
 * tinted with LabelColor, for a back button.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

/**
 * The lambda lives in an object property, so it is built once when the object is first used and
 * the same instance is passed to every caller.
 */
object `ComposableSingletons_AboutUsScreenKt` {
    /** 返回按钮 */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Iconsax.Outline.ArrowLeft,
            contentDescription = "返回",
            modifier = Modifier.size(24.dp),
            tint = LabelColor,
        )
    }
}
