/*
 * Holds one composable lambda that draws a 20 dp back-arrow icon with a fixed white tint. Because
 * it is kept as a val on an object, every caller shares one instance, created once.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

/**
 * Its members are internal, so only this module can use them. The tint is a literal color rather
 * than a theme value, so it will not follow theme changes.
 */
object `ComposableSingletons_GroupUnclaimedRedPacketScreenKt` {
    // White back arrow for the top bar
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Iconsax.Outline.ArrowLeft,
            "\u8fd4\u56de",
            Modifier.size(20.dp),
            tint = Color.White
        )
    }
}
