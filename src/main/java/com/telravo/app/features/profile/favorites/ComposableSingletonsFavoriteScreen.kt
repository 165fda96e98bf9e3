/*
 * Keeps the favorites screen's fixed icon lambdas as object properties, so each is one shared
 * instance: a 22dp dark back arrow and two 16dp grey trash icons for the delete action on normal
 * and group-buy favorite cards.
 */
package com.telravo.app.features.profile.favorites

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.Trash

internal object `ComposableSingletons_FavoriteScreenKt` {
    /**
     * Uses the ArrowLeft2 variant at 22dp, not the 24dp ArrowLeft of the account switch screen.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Iconsax.Outline.ArrowLeft2, contentDescription = "返回",
            modifier = Modifier.size(22.dp),
            tint = Color(0xFF1F2937)
        )
    }

    val favoriteCardDeleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Iconsax.Outline.Trash, contentDescription = "删除",
            modifier = Modifier.size(16.dp),
            tint = Color(0xFF9CA3AF)
        )
    }

    /**
     * Same icon, size and tint as favoriteCardDeleteIcon; changing one leaves the other as it is.
     */
    val groupBuyCardDeleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Iconsax.Outline.Trash, contentDescription = "删除",
            modifier = Modifier.size(16.dp),
            tint = Color(0xFF9CA3AF)
        )
    }
}
