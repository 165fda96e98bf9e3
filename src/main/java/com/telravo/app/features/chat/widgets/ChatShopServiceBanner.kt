/*
 * Draws a one-row, 36dp-tall banner that shows the title of the shop service context in a chat.
 * The single flag context.available drives everything else. It picks the tint and background
 * colors, decides whether a click modifier is attached, and decides whether a trailing arrow is
 * drawn. The caller supplies onClick, and it is never reachable while the context is unavailable.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.ShopServiceContext
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.clickableNoRipple
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowRight2
import io.github.rabehx.iconsax.outline.Shop

/**
 * 会话中的最近咨询入口条；不可用时不响应点击，也不显示箭头。
 */
@Composable
fun ChatShopServiceBanner(
    context: ShopServiceContext,
    onClick: () -> Unit,
) {
    // Reading the flag once keeps the colors, click handling and arrow visibility consistent
    // within one composition.
    val available = context.available
    val accent = if (available) ShopColors.accent else ShopColors.hintText
    val bg = if (available) ShopColors.accentSoft else ShopColors.tagBg
    // Modifier order matters here. The background and click area are applied before the padding,
    // so both cover the full padded row. An unavailable banner gets an empty Modifier rather than
    // a click handler.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .background(bg, RoundedCornerShape(8.dp))
            .then(if (available) Modifier.clickableNoRipple(onClick) else Modifier)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Iconsax.Outline.Shop,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = accent,
        )
        Spacer(Modifier.width(6.dp))
        // Weight 1f gives the title all the leftover width, so a long title is cut with an
        // ellipsis on one line instead of pushing the arrow out of the row.
        Text(
            text = "最近咨询：${context.title}",
            modifier = Modifier.weight(1f),
            color = accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The spacer and arrow are added together, so an unavailable banner's text extends right
        // up to the end padding.
        if (available) {
            Spacer(Modifier.width(6.dp))
            Box(modifier = Modifier.size(14.dp), contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Iconsax.Outline.ArrowRight2,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = accent,
                )
            }
        }
    }
}
