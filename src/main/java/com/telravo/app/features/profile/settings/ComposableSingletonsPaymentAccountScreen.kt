/*
 * Provides two stateless icon lambdas for the payment account screen: a back arrow and an unbind
 * marker. Each is created once, on first access to the object, and reused across recompositions,
 * so the Compose runtime sees a stable instance.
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
import io.github.rabehx.iconsax.outline.CloseCircle

// Shared composable lambdas used by PaymentAccountScreen
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons_PaymentAccountScreenKt` {

    internal val backIcon: (Composer, Int) -> Unit = composableLambdaInstance(-1416243756, false, @Composable {
        androidx.compose.material3.Icon(
            imageVector = io.github.rabehx.iconsax.Iconsax.Outline.ArrowLeft,
            contentDescription = "返回",
            modifier = Modifier.size(20.dp),
            tint = SettingsTheme.Icon.back
        )
    }) as (Composer, Int) -> Unit

    /**
     * The unbind icon carries the label "解绑" ("unbind") for screen readers. Its tint is the fixed
     * opaque ARGB value 0xFFEF4444 instead of a SettingsTheme color, so theme changes do not
     * affect it.
     */
    internal val unbindIcon: (Composer, Int) -> Unit = composableLambdaInstance(-1155236251, false, @Composable {
        androidx.compose.material3.Icon(
            imageVector = io.github.rabehx.iconsax.Iconsax.Outline.CloseCircle,
            contentDescription = "解绑",
            modifier = Modifier.size(20.dp),
            tint = androidx.compose.ui.graphics.Color(0xFFEF4444)
        )
    }) as (Composer, Int) -> Unit
}
