/*
 * Supplies three shared composable lambdas: a 24 dp themed back arrow and two hint texts for input
 * fields. Both hints use the theme's placeholder color at 14 sp, so the two fields' hints look
 * alike. Callers pass these values as slot arguments, for example to a text field's placeholder.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.layout.size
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
 * Each member is a val on this object, so a screen gets the same lambda instance every time it
 * reads it. The hint texts are literals, not string resources, so they do not change with the
 * app's language.
 */
object `ComposableSingletons_InformScreenKt` {
    // Back arrow for the top bar
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Iconsax.Outline.ArrowLeft,
            "\u8fd4\u56de",
            Modifier.size(24.dp),
            tint = SettingsTheme.TopBar.backIcon
        )
    }

    // Placeholder for the report reason field
    internal val reasonPlaceholder: @Composable () -> Unit = {
        Text(
            "\u8bf7\u8be6\u7ec6\u63cf\u8ff0\u4e3e\u62a5\u539f\u56e0\uff0c\u5e2e\u52a9\u6211\u4eec\u66f4\u5feb\u5904\u7406\u2026",
            color = SettingsTheme.Text.placeholder,
            fontSize = 14.sp
        )
    }

    // Placeholder for the contact field
    internal val contactPlaceholder: @Composable () -> Unit = {
        Text(
            "\u624b\u673a\u53f7 / \u5fae\u4fe1\u53f7",
            color = SettingsTheme.Text.placeholder,
            fontSize = 14.sp
        )
    }
}
