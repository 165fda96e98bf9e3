/*
 * Holds one composable lambda that draws a 24 dp outline left-arrow icon tinted from
 * SettingsTheme.TopBar.backIcon. It passes modifier after tint, which named arguments allow
 * without changing the call.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telravo.app.core.theme.SettingsTheme
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

/**
 * The property is initialized when the object is first accessed. The tint is read again on every
 * composition.
 */
object `ComposableSingletons_BubbleSettingScreenKt` {
    /** 顶部返回按钮图标（lambda 单例化缓存） */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Iconsax.Outline.ArrowLeft,
            contentDescription = "返回",
            tint = SettingsTheme.TopBar.backIcon,
            modifier = Modifier.size(24.dp),
        )
    }
}
