/*
 * Holds two 24 dp icon lambdas for a top bar: a left-arrow back icon and an outline information
 * icon described as "充值说明". Both use the SettingsTheme.TopBar.backIcon tint, so they always render
 * in the same color and change together.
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
import io.github.rabehx.iconsax.outline.Information

/**
 * Each lambda takes no parameters. Click handling and placement belong to the composable that
 * receives it, and the single instance is reused wherever it is passed.
 */
object `ComposableSingletons_BalanceRechargeScreenKt` {
    /** 返回按钮 */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Iconsax.Outline.ArrowLeft,
            contentDescription = "返回",
            modifier = Modifier.size(24.dp),
            tint = SettingsTheme.TopBar.backIcon,
        )
    }

    /** 充值说明图标 */
    internal val rechargeInfoIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Iconsax.Outline.Information,
            contentDescription = "充值说明",
            modifier = Modifier.size(24.dp),
            tint = SettingsTheme.TopBar.backIcon,
        )
    }
}
