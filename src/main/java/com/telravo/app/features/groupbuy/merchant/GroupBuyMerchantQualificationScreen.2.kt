package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.GroupBuyMerchantQualificationData
import com.telravo.app.api.model.GroupBuyMerchantQualificationItem
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable

/** 已提交资质列表 */
@Composable
internal fun CurrentQualificationList(data: GroupBuyMerchantQualificationData) {
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GbMerchantSectionTitle("已提交材料", modifier = Modifier.weight(1f))
            GbMerchantStatusPill(
                text = gbMerchantAuditText(data.auditStatus),
                color = gbMerchantAuditColor(data.auditStatus)
            )
        }
        // An empty list shows only this hint, because the forEach below then draws no rows.
        if (data.list.isEmpty()) {
            Text("暂未上传任何资质材料", fontSize = 13.sp, color = GroupBuyColors.hintText)
        }
        data.list.forEach { QualificationItemRow(it) }
    }
}

@Composable
private fun QualificationItemRow(item: GroupBuyMerchantQualificationItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // A blank name falls back to the raw type.
            Text(item.name.ifBlank { item.type }, fontSize = 14.sp, color = GroupBuyColors.titleText)
            val validText = buildString {
                if (item.expireDate.isNotBlank()) append("有效期至 ${item.expireDate}")
                item.daysLeft?.let {
                    // The separator goes in only when an expiry date was already appended, so
                    // daysLeft alone has no leading dot.
                    if (isNotEmpty()) append(" · ")
                    // A negative daysLeft shows as expired, and zero still reads "剩余 0 天". For
                    // example, with both fields set and daysLeft 12 the line is "有效期至 <date> · 剩余
                    // 12 天".
                    append(if (it < 0) "已过期" else "剩余 $it 天")
                }
            }.ifBlank { "长期有效" }
            Text(validText, fontSize = 11.sp, color = GroupBuyColors.hintText)
        }
        Spacer(Modifier.width(8.dp))
        GbMerchantStatusPill(
            text = when {
                // The expired flag is checked before daysLeft, so an expired item never shows as
                // expiring soon. daysLeft 30 gives 即将到期 and 31 gives 有效.
                item.expired -> "已过期"
                item.daysLeft != null && item.daysLeft <= 30 -> "即将到期"
                else -> "有效"
            },
            color = when {
                // These branches must stay in the same order as the text branches above so the
                // color matches the label.
                item.expired -> GroupBuyColors.accent
                item.daysLeft != null && item.daysLeft <= 30 -> GroupBuyColors.star
                else -> GroupBuyColors.subText
            }
        )
    }
}

@Composable
internal fun UploadBox(label: String, uploading: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
            .groupBuyClickable(onClick)
            .padding(vertical = 22.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                if (uploading) "上传中…" else label,
                fontSize = 13.sp,
                color = if (uploading) GroupBuyColors.hintText else GroupBuyColors.accent,
                fontWeight = FontWeight.Medium
            )
            Text(
                "支持 JPG / PNG，建议横向拍摄、文字清晰",
                fontSize = 11.sp,
                color = GroupBuyColors.hintText,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }
}
