package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.GroupBuyMerchantReviewItem
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable

private const val REVIEW_RATING_ALL = 0

@Composable
private fun RatingChip(text: String, selected: Boolean, onClick: () -> Unit) = Box(
    Modifier.background(
        if (selected) GroupBuyColors.accentSoft else GroupBuyColors.tagBg,
        RoundedCornerShape(15.dp),
    ).groupBuyClickable(onClick).padding(horizontal = 14.dp, vertical = 7.dp),
    contentAlignment = Alignment.Center,
) { Text(text, color = if (selected) GroupBuyColors.accent else GroupBuyColors.subText, fontSize = 12.sp, maxLines = 1) }

@Composable
private fun ReviewCard(
    item: GroupBuyMerchantReviewItem,
    canAppeal: Boolean,
    onAppeal: () -> Unit,
) = Column(
    Modifier.fillMaxWidth().background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp)).padding(14.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The anonymous flag wins over any nickname. A blank nickname falls back to the generic
        // label.
        Text(
            if (item.isAnonymous) "匿名用户" else item.userNickname.ifBlank { "用户" },
            Modifier.weight(1f), color = GroupBuyColors.subText, fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
        // Both counts are clamped to 0..5, so an out-of-range rating still draws at most five
        // symbols. For example, 3 gives "★★★☆☆", 7 gives five filled stars, and -1 gives five
        // empty ones.
        Text(
            "★".repeat(item.rating.coerceIn(0, 5)) + "☆".repeat((5 - item.rating).coerceIn(0, 5)),
            color = GroupBuyColors.star, fontSize = 11.sp,
        )
    }
    if (item.content.isNotBlank()) {
        Text(item.content, color = GroupBuyColors.titleText, fontSize = 14.sp, lineHeight = 20.sp)
    }
    if (item.media.isNotEmpty()) {
        Text("图片 ${item.media.size} 张", color = GroupBuyColors.hintText, fontSize = 11.sp)
    }
    if (item.dealTitle.isNotBlank()) {
        Text("商品：${item.dealTitle}", color = GroupBuyColors.hintText, fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(gbMerchantTimeText(item.createTime), Modifier.weight(1f),
            color = GroupBuyColors.hintText, fontSize = 11.sp)
        // Only status 0 gets the hidden pill.
        if (item.status == 0) GbMerchantStatusPill("已隐藏", GroupBuyColors.subText)
    }
    // A reply is shown only when it exists and has non-blank content.
    item.reply?.let { reply ->
        if (reply.content.isNotBlank()) {
            Text("商家回复：${reply.content}", color = GroupBuyColors.subText, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
    if (item.hasAppeal) {
        val code = item.appealStatusCode
        // ifBlank { null } makes a blank text fall through to the next source. The order is the
        // appeal's own text, then the item's text, then the text for the code, and "已申诉" if all of
        // them are blank.
        val label = item.appeal?.statusText?.ifBlank { null }
            ?: item.appealStatusText.ifBlank { null }
            ?: gbMerchantAppealStatusText(code).ifBlank { "已申诉" }
        // Code 20 is drawn green and 30 in the accent colour. Every other code uses the star
        // colour.
        GbMerchantStatusPill(label, when (code) {
            20 -> Color(0xFF16A34A)
            30 -> GroupBuyColors.accent
            else -> GroupBuyColors.star
        })
    }
    // The appeal button depends only on canAppeal, not on hasAppeal.
    if (canAppeal) {
        Box(
            Modifier.fillMaxWidth().height(36.dp)
                .background(GroupBuyColors.accentSoft, RoundedCornerShape(10.dp))
                .groupBuyClickable(onAppeal),
            contentAlignment = Alignment.Center,
        ) { Text("申诉", color = GroupBuyColors.accent, fontSize = 12.sp) }
    }
}
