/*
 * Provides a themed 24 dp back arrow and a footer text for a lazy device list, each held once as a
 * shared lambda. The footer is typed as a LazyItemScope extension so it can be passed straight to
 * a lazy list's item slot.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.theme.SettingsTheme
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

/**
 * The footer sets an 18 sp line height on 12 sp text, giving 1.5 times line spacing for its
 * multi-line note. It uses the theme's tertiary text color, so it reads as secondary to the list
 * above it.
 */
object `ComposableSingletons_LoginDevicesScreenKt` {
    // Back arrow for the top bar
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Iconsax.Outline.ArrowLeft,
            "\u8fd4\u56de",
            Modifier.size(24.dp),
            tint = SettingsTheme.TopBar.backIcon
        )
    }

    // Footer note below the device list
    internal val deviceListFooter: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u6700\u591a\u663e\u793a\u6700\u8fd1 30 \u53f0\u8bbe\u5907\uff0c\u4ec5\u8bb0\u5f55\u767b\u5f55\u6210\u529f\u7684\u8bbe\u5907\u3002\u672c\u673a\u6807\u8bb0\u6309\u8bbe\u5907\u8bc6\u522b\uff0c\u4e0d\u5305\u542b\u767b\u5f55\u4f4d\u7f6e\u4ee5\u5916\u7684\u4fe1\u606f\u3002",
            color = SettingsTheme.Text.tertiary,
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
    }
}
