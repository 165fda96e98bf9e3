/*
 * Provides two composable lambdas. One draws a 24 dp outline left-arrow icon tinted from
 * SettingsTheme.TopBar.backIcon. The other draws a white 16 sp semibold text with a RowScope
 * receiver, which suits a Material 3 Button's content slot.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.theme.SettingsTheme
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

object `ComposableSingletons_AccountDeletionScreenKt` {
    /**
     * SettingsTheme.TopBar.backIcon is read each time the lambda composes, not when the object is
     * built, so the tint follows the current theme value.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Iconsax.Outline.ArrowLeft,
            contentDescription = "\u8fd4\u56de",
            modifier = Modifier.size(24.dp),
            tint = SettingsTheme.TopBar.backIcon,
        )
    }

    /**
     * The text color is fixed to white and does not come from SettingsTheme, unlike the icon's
     * tint.
     */
    internal val deleteAccountLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u6ce8\u9500\u8d26\u53f7",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
