/*
 * Gray 13sp text shown in place of an emoji image that could not load.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/** 表情图片加载失败时的占位文字。 */
@Composable
fun EmojiFallbackText(text: String = "[表情]", modifier: Modifier = Modifier) {
    // Size and color are fixed; only text and modifier vary.
    Text(text, fontSize = 13.sp, color = Color(0xFF9CA3AF), modifier = modifier)
}
