package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.GroupBuyVoucher
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyTag
import com.telravo.app.features.groupbuy.components.groupBuyClickable

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.TickCircle

private const val REFUND_TEXT_MAX = 200

@Composable
private fun RefundVoucherRow(
    voucher: GroupBuyVoucher,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Modifier order matters here. The outer padding sits outside the clip and click area, so the
    // gaps between rows are not tappable. The clip comes before the click, so the ripple stays
    // inside the rounded corners. The inner padding comes after the click, so the whole padded row
    // is the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (checked) GroupBuyColors.accentSoft else GroupBuyColors.tagBg,
                RoundedCornerShape(8.dp),
            )
            .groupBuyClickable { onCheckedChange(!checked) }
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(if (checked) GroupBuyColors.accent else GroupBuyColors.cardBg)
                .border(1.dp, GroupBuyColors.accent, RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) {
                Icon(
                    imageVector = Iconsax.Outline.TickCircle,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = GroupBuyColors.cardBg,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            // Falls back to the raw voucher number when the grouped code comes out blank.
            val code = groupBuyGroupedCode(voucher.code).ifBlank { voucher.voucherNo }
            Text(code, color = GroupBuyColors.titleText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // The expiry line is left out entirely when no end date is given.
            if (voucher.validEnd.isNotBlank()) {
                Text("有效期至 ${voucher.validEnd}", color = GroupBuyColors.hintText, fontSize = 10.sp)
            }
        }
        GroupBuyTag(
            groupBuyVoucherStatusText(voucher.status, voucher.statusText),
            foreground = GroupBuyColors.seckill,
            background = GroupBuyColors.accentSoft,
        )
    }
}
