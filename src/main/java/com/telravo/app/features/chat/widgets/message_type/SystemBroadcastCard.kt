/*
 * Renders a chat message as a white, rounded, shadowed card for system broadcasts, or hands off to
 * NotificationMessageItem when the message carries no broadcast info. Values are read once from
 * item.systemBroadcastInfo and then drive an optional 16:9 cover image, a title, an optional
 * subtitle and, for withdrawal broadcasts only, a divider followed by up to two label/value rows.
 * The approval flag decides which row follows the amount: the net amount when approved, or the
 * reason when not. A click handler is attached only when onClick is supplied.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.features.chat.MessageItemUI

@Composable
fun SystemBroadcastCard(
    item: MessageItemUI,
    onClick: (() -> Unit)? = null,
) {
    // The whole card depends on this info. When it is null the message is drawn as a plain
    // notification instead, and return ends this composition.
    val info = item.systemBroadcastInfo
    if (info == null) {
        NotificationMessageItem(item)
        return
    }

    // A blank or whitespace-only title is replaced by a fixed fallback literal, so the header Text
    // is never empty. That fallback also becomes the cover image's content description.
    val title = info.displayTitle.ifBlank { "系统通知" }
    val subtitle = info.displaySubtitle
    val cover = info.displayCover
    val isWithdraw = info.isWithdraw
    val withdrawApproved = info.isWithdrawApproved
    val amountText = info.displayAmountText
    val netAmountText = info.displayNetAmountText
    val withdrawReason = info.withdrawReason

    val shape = RoundedCornerShape(12.dp)
    // Alpha 0x33 is 51/255, about 20% opacity black. It is used for both the ambient and the spot
    // shadow.
    val shadowColor = Color(0x33000000)

    // With a null onClick, an empty Modifier is chained in, so the card gets no click handling.
    val clickableModifier = if (onClick != null) Modifier.clickable { onClick() } else Modifier

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        // Shadow is applied before clip so the clip does not cut the shadow away. The clip then
        // rounds the white background to the same 12dp shape.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(clickableModifier)
                .shadow(8.dp, shape, ambientColor = shadowColor, spotColor = shadowColor)
                .clip(shape)
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // When the cover is blank the image is skipped entirely, and the text block starts at
            // the top of the card.
            if (cover.isNotBlank()) {
                // A fixed 16:9 ratio with Crop keeps the height independent of the source image.
                // For example, a 320dp-wide card gets a 180dp-tall image. The light gray
                // background sits behind the image area.
                AsyncImage(
                    model = cover,
                    contentDescription = title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                        .background(Color(0xFFF0F0F0)),
                    contentScale = ContentScale.Crop
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = title,
                    color = Color(0xFF1D2129),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )

                if (subtitle.isNotBlank()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = subtitle,
                        color = Color(0xFF86909C),
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }

                // The divider and the detail rows appear only for withdrawals with at least one
                // non-blank detail. A withdrawal with all three details blank shows only the title
                // and subtitle.
                if (isWithdraw && (amountText.isNotBlank() || withdrawReason.isNotBlank() || netAmountText.isNotBlank())) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(Color(0xFFF0F0F0))
                    )
                    Spacer(modifier = Modifier.height(10.dp))

                    if (amountText.isNotBlank()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(text = "提现金额", color = Color(0xFF86909C), fontSize = 13.sp)
                            Spacer(modifier = Modifier.width(12.dp))
                            Text(text = amountText, color = Color(0xFF1D2129), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                        // These spacers repeat the exact conditions of the rows below. That way a
                        // 6dp gap is added only when a second row will actually follow the amount
                        // row.
                        if (withdrawApproved && netAmountText.isNotBlank()) {
                            Spacer(modifier = Modifier.height(6.dp))
                        }
                        if (!withdrawApproved && withdrawReason.isNotBlank()) {
                            Spacer(modifier = Modifier.height(6.dp))
                        }
                    }

                    // The approved and rejected branches exclude each other, so at most one of net
                    // amount or reason is shown. For example, an approved withdrawal that also has
                    // a reason set shows only the net amount.
                    if (withdrawApproved && netAmountText.isNotBlank()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(text = "到账金额", color = Color(0xFF86909C), fontSize = 13.sp)
                            Spacer(modifier = Modifier.width(12.dp))
                            Text(text = netAmountText, color = Color(0xFF1D2129), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                    }

                    if (!withdrawApproved && withdrawReason.isNotBlank()) {
                        // Top alignment keeps the label level with the first line when the reason
                        // wraps onto up to three lines.
                        Row(verticalAlignment = Alignment.Top) {
                            Text(text = "驳回原因", color = Color(0xFF86909C), fontSize = 13.sp)
                            Spacer(modifier = Modifier.width(12.dp))
                            Text(
                                text = withdrawReason,
                                color = Color(0xFF4E5969),
                                fontSize = 13.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 3
                            )
                        }
                    }
                }
            }
        }
    }
}
