/*
 * Supplies a single stateless back-arrow lambda for the personal settings screen. It is created
 * once and reused, so every recomposition receives the same instance instead of a new lambda.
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

// Shared composable lambdas used by PersonalSettingsScreen
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons_PersonalSettingsScreenKt` {

    internal val backIcon: (Composer, Int) -> Unit = composableLambdaInstance(-1317140618, false, @Composable {
        // The 24.dp size and TopBar.backIcon tint match the password change screen's arrow, and
        // the "返回" label names it "back" for accessibility services.
        androidx.compose.material3.Icon(
            imageVector = io.github.rabehx.iconsax.Iconsax.Outline.ArrowLeft,
            contentDescription = "返回",
            modifier = Modifier.size(24.dp),
            tint = SettingsTheme.TopBar.backIcon
        )
    }) as (Composer, Int) -> Unit
}
