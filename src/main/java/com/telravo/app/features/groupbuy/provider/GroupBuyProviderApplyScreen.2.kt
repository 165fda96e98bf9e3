package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.merchant.components.MerchantPrimaryButton

/**
 * 入驻状态卡。展示审核状态、服务区县、驳回原因、操作按钮。
 */
@Composable
private fun StatusCard(
    auditStatus: Int,
    rejectReason: String,
    regionText: String,
    onGoWorkbench: () -> Unit,
    onLogout: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) takes the remaining width, pushing the status tag to the right edge.
            Text(
                "入驻状态",
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Both the tag's label and its colour come from auditStatus.
            Text(
                gbProviderAuditText(auditStatus),
                modifier = Modifier
                    .background(GroupBuyColors.tagBg, RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = gbProviderAuditColor(auditStatus),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
        Text(
            "服务区县：$regionText",
            color = GroupBuyColors.subText,
            fontSize = 13.sp
        )
        // Any status outside 0, 10, 20, 30 and 40 yields an empty hint, but the Text below is
        // still emitted, so it keeps its slot in the 8.dp spacing.
        val hint = when (auditStatus) {
            0 -> "尚未提交入驻资料。上传营业执照并填写主体信息后提交审核。"
            10 -> "资料已提交，平台审核中。审核通过前不能修改，也不能拓展商家。"
            20 -> "资料未通过审核，请按驳回原因修改后重新提交。"
            30 -> "审核已通过，可以在服务区县内拓展商家、代商家提交入驻。"
            40 -> "服务商已被平台停用，如有疑问请联系客服。"
            else -> ""
        }
        Text(
            text = hint,
            color = GroupBuyColors.hintText,
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
        // The reason shows only for status 20. A blank reason is skipped so no bare "驳回原因：" label
        // appears.
        if (auditStatus == 20 && !rejectReason.isBlank()) {
            Text(
                text = "驳回原因：$rejectReason",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GroupBuyColors.accentSoft, RoundedCornerShape(8.dp))
                    .padding(10.dp),
                color = GroupBuyColors.accent,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }
        // Only status 30 (go to workbench) and 40 (log out) get a button. Status 0, 10 and 20
        // render no action here.
        when (auditStatus) {
            30 -> MerchantPrimaryButton(
                text = "进入服务商工作台",
                onClick = onGoWorkbench
            )
            40 -> MerchantPrimaryButton(
                text = "退出登录",
                onClick = onLogout
            )
            else -> Unit
        }
    }
}

private const val PICKER_INDUSTRY = "industry"

private const val PICKER_LICENSE = "license"
