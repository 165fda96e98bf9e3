/*
 * Shows a one-line prompt asking the user to turn on push notifications, as a pale rounded card.
 * The actual permission request and the dismissal are left to the caller's two callbacks. An outer
 * margin box holds a row with a bell icon, the message text taking all spare width, a tappable
 * label-and-arrow action, and a small close icon. Nothing is remembered here, so hiding the banner
 * after either tap is up to the caller.
 */
package com.telravo.app.features.home.conversation.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.filled.Notification
import io.github.rabehx.iconsax.outline.ArrowRight3
import io.github.rabehx.iconsax.outline.CloseCircle

/**
 * 通知权限提示横幅
 *
 * 设计约束：
 * - 背景为浅橙色，不使用实线边框。
 * - 左侧单行文案，末尾右侧显示"去开启"行动入口。
 * - 右侧显示关闭按钮。
 *
 * @param onRequestPermission 点击"去开启"时回调
 * @param onDismiss 点击关闭按钮时回调
 */
@Composable
fun NotificationBanner(
    onRequestPermission: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The outer Box adds 12dp side and 6dp vertical margin outside the coloured background,
    // keeping the card off the screen edges and neighbouring items.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The background is applied before the padding, so the 14dp and 10dp padding falls inside
        // the coloured rounded shape.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFFFF7ED), RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription makes screen readers skip this decorative icon; the
            // message text carries the meaning.
            Icon(
                imageVector = Iconsax.Filled.Notification,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color(0xFFF59E0B),
            )

            Spacer(modifier = Modifier.width(10.dp))

            // weight(1f) gives the text only the width left after the icons, spacers and action
            // row are measured, so those are never pushed off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // With a single line and an ellipsis, a narrow screen cuts the message short
                // instead of wrapping it and making the card taller.
                Text(
                    text = "打开推送通知，不再错过重要消息",
                    color = Color(0xFF475569),
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            // The click handler wraps both the label and the arrow, so tapping either calls
            // onRequestPermission; the touch area is only as big as that content.
            Row(
                modifier = Modifier.clickable(onClick = onRequestPermission),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "去开启",
                    color = Color(0xFFF43F5E),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )

                Icon(
                    imageVector = Iconsax.Outline.ArrowRight3,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Color(0xFFF43F5E),
                )
            }

            // Keeps the action row and the close icon apart as separate tap targets.
            Spacer(modifier = Modifier.width(12.dp))

            // Because clickable comes after size, the touch area is just the 16dp icon, and "关闭"
            // is its only accessible label.
            Icon(
                imageVector = Iconsax.Outline.CloseCircle,
                contentDescription = "关闭",
                modifier = Modifier
                    .size(16.dp)
                    .clickable(onClick = onDismiss),
                tint = Color(0xFFCBD5E1),
            )
        }
    }
}
