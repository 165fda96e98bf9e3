/*
 * Keeps one composable lambda that draws a 24 dp outline left-arrow icon described as "返回". Its
 * tint is TitleColor rather than a SettingsTheme color.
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
 * The fully qualified Icon call resolves to the same imported Material 3 function. The object
 * property is built once and shared by all callers.
 */
object `ComposableSingletons_AlgorithmFilingScreenKt` {
    /** 返回按钮 */
    internal val backIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Iconsax.Outline.ArrowLeft,
            contentDescription = "返回",
            modifier = Modifier.size(24.dp),
            tint = TitleColor,
        )
    }
}
