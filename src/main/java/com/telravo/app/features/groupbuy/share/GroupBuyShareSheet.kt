package com.telravo.app.features.groupbuy.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.PlatformClipboard
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.groupBuyPrice

/**
 * 团购分享面板：预览套餐，站内发送交给 [onGenerate]，复制链接，其他渠道走 [onUnsupported]。
 * 面板仅在 [show] 且 [payload] 非空时显示。
 */
@Composable
fun GroupBuyShareSheet(
    show: Boolean,
    payload: GroupBuySharePayload?,
    onDismiss: () -> Unit,
    onGenerate: (GroupBuySharePayload) -> Unit,
    onUnsupported: () -> Unit,
) {
    if (!show || payload == null) return
    AppBottomSheet(title = "分享团购", onDismiss = onDismiss) { close ->
        Column(Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(GroupBuyColors.searchBg)
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AsyncImage(
                    model = payload.cover,
                    contentDescription = null,
                    modifier = Modifier.size(52.dp).clip(RoundedCornerShape(10.dp)).background(GroupBuyColors.tagBg),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(payload.title.ifBlank { "团购套餐" }, color = GroupBuyColors.titleText, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(3.dp))
                    if (payload.priceCents > 0) Text(groupBuyPrice(payload.priceCents), color = GroupBuyColors.accent, fontSize = 13.sp)
                    if (payload.merchantName.isNotBlank()) Text(payload.merchantName, color = GroupBuyColors.hintText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.height(20.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                StoreShareAction("站内好友", GroupBuyColors.accent, onClick = { close(); onGenerate(payload) }, icon = send2IconLambda)
                StoreShareAction(
                    "复制链接",
                    GroupBuyColors.accent,
                    onClick = {
                        close()
                        if (payload.shareUrl.isBlank()) {
                            onUnsupported()
                        } else {
                            PlatformClipboard.copy(payload.shareUrl)
                            AppToast.show("链接已复制")
                        }
                    },
                    icon = link1IconLambda,
                )
                StoreShareAction("微信", Color(0xFF07C160), onClick = { close(); onUnsupported() }) {
                    Text("微", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                StoreShareAction("QQ", Color(0xFF12B7F5), onClick = { close(); onUnsupported() }) {
                    Text("Q", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
