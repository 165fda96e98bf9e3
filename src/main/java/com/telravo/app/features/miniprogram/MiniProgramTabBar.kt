/*
 * Draws a full-width bar of fixed height with rounded corners and a translucent white fill,
 * holding one bold centred label. The whole bar acts as a back button, passing every tap to onBack
 * with no ripple.
 */
package com.telravo.app.features.miniprogram

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.features.shop.components.clickableNoRipple

/** 小程序页顶部「荟音」标签，点击整条时调用 onBack。 */
@Composable
fun MiniProgramTabBar(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Modifier order matters here: padding runs before clip and background, so the 8dp side inset
    // stays transparent and the rounded white shape is drawn inside it.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = modifier
            .fillMaxWidth()
            .height(TabBarHeight)
            .padding(horizontal = 8.dp)
            .clip(TabBarShape)
            .background(TabBarBg)
            .clickableNoRipple(onBack)
    ) {
        // Modifier.align centres the label, which overrides the Box's TopStart default.
        Text(
            text = "荟音",
            color = TabBarInk,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.Center)
        )
    }
}

/**
 * White at 72% opacity, so content behind the bar shows through.
 */
private val TabBarBg = Color.White.copy(alpha = 0.72f)
private val TabBarInk = Color(0xFF1A1A1A)
private val TabBarHeight = 52.dp
private val TabBarShape = RoundedCornerShape(16.dp)
