/*
 * Holds one back-arrow icon lambda as an object property, so a single shared instance is used; it
 * is sized 24dp and tinted from the settings top-bar theme.
 */
package com.telravo.app.features.profile.account

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telravo.app.core.theme.SettingsTheme
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

internal object `ComposableSingletons_AccountSwitchScreenKt` {
    // Back arrow shown in the account switch top bar
    val backIcon: @Composable () -> Unit = {
        Icon(
            Iconsax.Outline.ArrowLeft, "返回",
            modifier = Modifier.size(24.dp),
            tint = SettingsTheme.TopBar.backIcon
        )
    }
}
