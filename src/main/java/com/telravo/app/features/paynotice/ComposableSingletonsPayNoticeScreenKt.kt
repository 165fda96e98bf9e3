/*
 * Holds two composable lambdas for the pay-notice screen as object-level values, so the same
 * lambda instances are reused on every recomposition instead of being recreated.
 */
package com.telravo.app.features.paynotice

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telravo.app.core.theme.SettingsTheme

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

/**
 * bottomSpacerItem takes LazyItemScope as its receiver, so it fits only where lazy-list item
 * content is expected.
 */
internal object ComposableSingletonsPayNoticeScreenKt {
    // Back-arrow icon for the top bar.
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Iconsax.Outline.ArrowLeft,
            contentDescription = "\u8fd4\u56de",
            modifier = Modifier.size(24.dp),
            tint = SettingsTheme.TopBar.backIcon,
        )
    }

    // Bottom spacer item of the list.
    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(40.dp))
    }
}
