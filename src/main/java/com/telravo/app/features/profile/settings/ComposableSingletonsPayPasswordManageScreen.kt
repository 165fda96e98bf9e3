/*
 * Supplies one stateless back-arrow lambda for the pay password management screen, created once
 * and reused across recompositions. It reads its tint from SettingsTheme.Icon, not from
 * SettingsTheme.TopBar.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telravo.app.core.theme.SettingsTheme

import io.github.rabehx.iconsax.outline.ArrowLeft

// Shared composable lambdas used by PayPasswordManageScreen
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons_PayPasswordManageScreenKt` {

    internal val backIcon: (Composer, Int) -> Unit = composableLambdaInstance(991339827, false, @Composable {
        // At 20.dp, this arrow is smaller than the 24.dp arrows in the password change and
        // personal settings singletons, and it keeps the "返回" ("back") accessibility label.
        androidx.compose.material3.Icon(
            imageVector = io.github.rabehx.iconsax.Iconsax.Outline.ArrowLeft,
            contentDescription = "返回",
            modifier = Modifier.size(20.dp),
            tint = SettingsTheme.Icon.back
        )
    }) as (Composer, Int) -> Unit
}
