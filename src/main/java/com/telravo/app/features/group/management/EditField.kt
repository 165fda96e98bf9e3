/*
 * Describes one editable text field: its key, title, starting text, length limit, line mode and
 * keyboard type.
 */
package com.telravo.app.features.group.management

import androidx.compose.ui.text.input.KeyboardType

internal data class EditField(
    val key: String,
    val title: String,
    val initial: String,
    val maxLen: Int = 50,
    val singleLine: Boolean = true,
    val keyboardType: KeyboardType = KeyboardType.Text,
)
