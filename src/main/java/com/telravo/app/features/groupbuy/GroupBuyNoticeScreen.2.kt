package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.GroupBuyNotification
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable

@Composable
private fun NoticeRow(
    notification: GroupBuyNotification,
    onClick: () -> Unit,
) {
    GroupBuyTradeCard(
        modifier = Modifier.groupBuyClickable(onClick = onClick),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Unread marker
                    if (notification.readStatus == 0) {
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .background(GroupBuyColors.accent, CircleShape),
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(
                        text = notification.title.ifBlank { "团购通知" },
                        modifier = Modifier.weight(1f),
                        color = GroupBuyColors.titleText,
                        fontSize = 14.sp,
                        fontWeight = if (notification.readStatus == 0) FontWeight.SemiBold else FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }

                // Each spacer sits inside its field's check, so a blank field leaves no gap.
                if (notification.content.isNotBlank()) {
                    Spacer(Modifier.height(5.dp))
                    Text(
                        text = notification.content,
                        color = GroupBuyColors.subText,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                    )
                }

                if (notification.createTime.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = notification.createTime.take(16),
                        color = GroupBuyColors.hintText,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

private fun openNoticeTarget(navigator: Navigator, item: GroupBuyNotification) {
    val bizId = item.bizId
    // A blank bizId or "0" means the notification has no target, so a tap does nothing rather than
    // opening a screen for a nonexistent id.
    if (bizId.isBlank() || bizId == "0") return
    // Any bizType not listed here is ignored without navigating. "review_reply" opens the order
    // list and does not use bizId.
    when (item.bizType) {
        "pay_success" -> navigator.push(GroupBuyOrderDetailScreen(bizId))
        "verify_success", "expire_remind" -> navigator.push(GroupBuyVoucherQrScreen(bizId))
        "refund_success", "refund_apply" -> navigator.push(GroupBuyRefundDetailScreen(bizId))
        "review_reply" -> navigator.push(GroupBuyOrderListScreen())
    }
}
