/*
 * Draws the contacts screen's top bar as one full-width white row, with a bold title and optional
 * friend count on the left and two round icon buttons on the right. SpaceBetween pushes these two
 * inner rows to opposite edges. ContactsHeader is the public entry point and builds each button
 * through the private HeaderIconButton, passing only an icon and its label. The header keeps no
 * state and redraws from friendCount alone.
 */
package com.telravo.app.features.contacts.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.theme.AppTheme

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.More
import io.github.rabehx.iconsax.outline.UserAdd

/** 联系人页面头部 */
@Composable
fun ContactsHeader(friendCount: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "好友",
                color = AppTheme.ConversationList.Text.title,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            // The count shows only for positive values, so zero or a negative number leaves just
            // the title; for example, 12 renders as "(12)".
            if (friendCount > 0) {
                // The spacer sits inside the condition so the 8dp gap goes away together with the
                // count.
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "($friendCount)",
                    color = ContactColors.textTertiary,
                    fontSize = 13.sp,
                )
            }
        }
        // The buttons sit 8dp apart, and since both are 40dp, Top alignment leaves them level.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            HeaderIconButton(
                icon = Iconsax.Outline.UserAdd,
                contentDescription = "添加联系人",
            )
            HeaderIconButton(
                icon = Iconsax.Outline.More,
                contentDescription = "更多",
            )
        }
    }
}

@Composable
private fun HeaderIconButton(
    icon: ImageVector,
    contentDescription: String,
) {
    // Clipping to a circle before the background and clickable keeps both the fill and the touch
    // ripple inside the circle; the centred 18dp icon leaves 11dp on each side.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(AppTheme.ConversationList.headerButtonBg)
            .clickable { },
        contentAlignment = Alignment.Center,
    ) {
        // The contentDescription is the text that screen readers announce for this otherwise
        // text-less button.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFF475569),
        )
    }
}
