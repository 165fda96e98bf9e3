/*
 * Supplies a 20dp outline left-arrow icon, tinted dark gray, whose content description lets
 * accessibility services announce it as a back action.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.arrowLeft

/**
 * The tint replaces the vector's own colors. These values match groupCallMemberPickerBackIcon but
 * are kept separately, so changing one icon leaves the other unchanged.
 */
val groupMemberPickerBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Iconsax.Outline.arrowLeft,
        contentDescription = "返回",
        modifier = Modifier.size(20.dp),
        tint = Color(0xFF333333),
    )
}
