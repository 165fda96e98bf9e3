package com.telravo.app.features.chat.widgets

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Entry shown in the chat plus panel, drawn from an icon URL or a vector icon. */
data class PlusEntry(
    val label: String,
    val onClick: () -> Unit,
    val iconUrl: String? = null,
    val icon: ImageVector? = null,
    val iconTint: Color = ExtensionIconTint,
)
