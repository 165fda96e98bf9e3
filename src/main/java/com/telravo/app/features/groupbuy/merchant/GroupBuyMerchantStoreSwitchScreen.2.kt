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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.GroupBuyMerchantStoreLink
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable

@Composable
fun LocalSessionCard(
    session: GroupBuyMerchantSessionEntry,
    active: Boolean,
    busy: Boolean,
    onSwitch: () -> Unit,
    onRemove: () -> Unit
) {
    // Validity is read once and drives the warning, the labels and both buttons' enabled state.
    val valid = session.isValid()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = session.displayName,
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (session.isDelegate) {
                GbMerchantStatusPill("连锁绑定", GroupBuyColors.star)
            }
            if (active) {
                Box(modifier = Modifier.padding(start = 6.dp)) {
                    GbMerchantStatusPill("当前", Color(0xFF16A34A))
                }
            }
        }
        // The merchant row is skipped when it is blank or would only repeat the title.
        if (session.merchantName.isNotBlank() && session.merchantName != session.displayName) {
            GbMerchantInfoRow("商家", session.merchantName)
        }
        GbMerchantInfoRow("账号角色", gbMerchantRoleText(session.role))
        if (!valid) {
            Text(
                "登录态已过期，请重新登录或移除",
                color = GroupBuyColors.accent,
                fontSize = 11.sp
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The active card shows static text in place of the switch button, weighted the same
            // so the row layout does not shift.
            if (active) {
                Text(
                    "当前使用中",
                    color = Color(0xFF16A34A),
                    fontSize = 12.sp,
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 9.dp)
                )
            } else {
                ActionPill(
                    text = when {
                        // Order matters: the busy label wins over the expired label, which wins
                        // over the delegate wording. The switch button is enabled only when the
                        // session is valid and nothing is in progress.
                        busy -> "切换中…"
                        !valid -> "已失效"
                        session.isDelegate -> "切换到该店铺（绑定的）"
                        else -> "切换到该店铺"
                    },
                    enabled = valid && !busy,
                    accent = true,
                    modifier = Modifier.weight(1f),
                    onClick = onSwitch
                )
            }
            // The remove action is hidden only for the active session while it is still valid. An
            // active session that has expired keeps its remove button so it can be cleared, and
            // every inactive session always shows one.
            if (!(active && valid)) {
                ActionPill(
                    text = when {
                        // Removing is allowed even for expired sessions; only an operation in
                        // progress blocks it.
                        busy -> "处理中…"
                        session.isDelegate -> "解除绑定"
                        else -> "移除"
                    },
                    enabled = !busy,
                    accent = false,
                    modifier = Modifier.weight(1f),
                    onClick = onRemove
                )
            }
        }
    }
}

@Composable
fun RemoteLinkCard(
    link: GroupBuyMerchantStoreLink,
    busy: Boolean,
    onEnter: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = link.targetMerchantName.ifBlank { "目标商家" },
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            GbMerchantStatusPill("已接受", Color(0xFF16A34A))
        }
        GbMerchantInfoRow("商铺", link.displayStoreName)
        GbMerchantInfoRow("店铺码", link.targetStoreCode)
        if (link.remark.isNotBlank()) {
            GbMerchantInfoRow("备注", link.remark)
        }
        // Remote links offer only entering, with no remove action here.
        ActionPill(
            text = if (busy) "切换中…" else "切换到该店铺（绑定的）",
            enabled = !busy,
            accent = true,
            onClick = onEnter
        )
    }
}

@Composable
private fun ActionPill(
    text: String,
    enabled: Boolean,
    accent: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .height(36.dp)
            .background(
                if (accent) GroupBuyColors.accentSoft
                else GroupBuyColors.tagBg,
                RoundedCornerShape(18.dp)
            )
            .then(
                if (enabled) Modifier.groupBuyClickable(onClick) else Modifier
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = when {
                // The disabled colour takes precedence over the accent colour, so a disabled
                // accent pill looks the same as a disabled plain one.
                !enabled -> GroupBuyColors.hintText
                accent -> GroupBuyColors.accent
                else -> GroupBuyColors.subText
            },
            fontSize = 13.sp,
            maxLines = 1
        )
    }
}
