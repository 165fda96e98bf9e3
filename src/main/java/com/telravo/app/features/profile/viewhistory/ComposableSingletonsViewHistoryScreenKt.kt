/*
 * Defines one shared composable lambda that draws a 22 dp dark-grey outline left-arrow icon, used
 * as a back-navigation icon.
 */
package com.telravo.app.features.profile.viewhistory

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2

/**
 * A top-level value keeps one lambda instance for all callers; the content description is the
 * label screen readers announce for the icon.
 */
internal val viewHistoryBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Iconsax.Outline.ArrowLeft2,
        contentDescription = "返回",
        modifier = Modifier.size(22.dp),
        tint = Color(0xFF1F2937),
    )
}
