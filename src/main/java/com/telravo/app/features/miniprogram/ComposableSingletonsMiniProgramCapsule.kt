/*
 * Holds the mini program capsule's back and home icons as composable lambdas created once in a
 * singleton, so each caller reuses the same instance instead of building a new lambda. Both draw a
 * 20dp outline icon tinted with MenuInk.
 */
package com.telravo.app.features.miniprogram

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.Home2

/**
 * 小程序胶囊中返回与主页两枚图标的可复用 composable lambda。
 */
internal object ComposableSingletonsMiniProgramCapsule {
    /**
     * The content description is null, so the icon is read as decorative; any accessibility label
     * has to come from the element that hosts it.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Iconsax.Outline.ArrowLeft2,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MenuInk,
        )
    }

    internal val homeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Iconsax.Outline.Home2,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MenuInk,
        )
    }
}
