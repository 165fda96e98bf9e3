package com.telravo.app.features.shopnotice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.ShopNotice
import com.telravo.app.features.shop.components.ShopColors

/** 通知卡片：标题 + 内容 + 时间，未读时标题前显示红点 */
@Composable
internal fun NoticeCard(notice: ShopNotice, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(ShopColors.cardBg)
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (notice.isRead == 0) {
                Box(Modifier.size(6.dp).clip(CircleShape).background(ShopColors.accent))
                Spacer(Modifier.width(6.dp))
            }
            Text(
                notice.title,
                modifier = Modifier.weight(1f),
                color = ShopColors.titleText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(notice.createTime, color = ShopColors.hintText, fontSize = 11.sp)
        }
        if (notice.content.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(notice.content, color = ShopColors.subText, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

@Composable
internal fun Footer(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        color = ShopColors.hintText,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}

@Composable
internal fun ShopLoadingMore() = Footer("加载中…")

@Composable
internal fun ShopNoMore() = Footer("没有更多了")
