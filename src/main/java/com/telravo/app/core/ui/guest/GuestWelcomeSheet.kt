/*
 * Shows a guest a bottom sheet that explains what signing in unlocks and offers a login button
 * beside the brand logo. The caller supplies both callbacks: onLogin fires when the pill-shaped
 * button is tapped, and onDismiss goes to AppBottomSheet along with its "sign in later" dismiss
 * text. The sheet keeps no record of which choice was made.
 */
package com.telravo.app.core.ui.guest

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.ui.AppBottomSheet

/** 游客欢迎弹窗：提供登录 / 稍后登录 */
@Composable
fun GuestWelcomeSheet(
    onLogin: () -> Unit,
    onDismiss: () -> Unit,
) {
    AppBottomSheet(
        title = "欢迎来到荟音",
        onDismiss = onDismiss,
        dismissText = "稍后登录，先逛逛",
    ) {
        // The white rounded card sits inside the sheet body. clip comes before background so the
        // white fill follows the 16 dp corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = "登录后可聊天、关注好友、下单团购与商品，并同步你的动态和订单。",
                fontSize = 13.sp,
                color = Color(0xFF4B5563),
                lineHeight = 20.sp,
            )
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                GuestBrandLogo(44.dp)
                Spacer(Modifier.width(12.dp))
                // The interaction source is remembered so the same instance survives
                // recomposition. With indication set to null, taps on the button show no ripple or
                // press highlight.
                val source = remember { MutableInteractionSource() }
                // weight(1f) lets the button take all of the row width left after the 44 dp logo
                // and the 12 dp gap.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(46.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF030102))
                        .clickable(
                            interactionSource = source,
                            indication = null,
                            onClick = onLogin,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("登录 / 注册", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
