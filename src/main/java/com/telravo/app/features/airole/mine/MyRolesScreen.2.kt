package com.telravo.app.features.airole.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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

import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.api.model.auditReasonText

// 未通过审核整块红提示（原因 + 「去修改」）
@Composable
private fun RejectedBanner(roles: List<AiRoleCard>, onEdit: (AiRoleCard) -> Unit) {
    // Clip comes before background so the fill takes the rounded corners, and padding comes after
    // it so the inset stays inside the tinted area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFFFF7ED))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // The count comes straight from the list, so an empty list still shows this header with 0
        // and no cards below it.
        Text(text = "${roles.size} 个作品未通过审核", color = Color(0xFF9A3412), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // The spacer sits above each card, so the first card is also 10dp below the header.
        roles.forEach { card ->
            Spacer(Modifier.height(10.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                Text(text = card.name, color = Color(0xFF111827), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(3.dp))
                Text(text = auditReasonText(card.auditReason), color = Color(0xFF6B7280), fontSize = 12.sp, lineHeight = 18.sp)
                Spacer(Modifier.height(8.dp))
                // A 999dp radius is larger than half the button height, so the button draws as a
                // full pill. The remembered interaction source is tied to this position in the
                // loop, not to the card, so reordering the list moves it to a different card.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // 「去修改」按钮：无点击水波纹，点后进入角色编辑
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color(0xFF7C5CFF))
                            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onEdit(card) }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                    ) {
                        Text(text = "去修改", color = Color.White, fontSize = 12.sp)
                    }
                    Spacer(Modifier.width(10.dp))
                    Text(text = "修改后重新发布，会重新进入审核", color = Color(0xFF9CA3AF), fontSize = 11.sp)
                }
            }
        }
    }
}
