/*
 * Turns the group-buy provider screens' role names, numeric status and type codes, and region
 * records into display labels and colors, and supplies small stateless Compose pieces that share
 * the GroupBuyColors palette. The text helpers use a fixed label for each code they list. Codes
 * they don't list fall to the merchant helpers, a "状态 N" label or a default word. The composables
 * hold no state beyond collecting the countdown flow, so callers own selection, sending flags and
 * click handling.
 */
package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.GroupBuyProviderRegionInfo
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.groupbuy.merchant.gbMerchantAuditColor
import com.telravo.app.features.groupbuy.merchant.gbMerchantAuditText
import com.telravo.app.features.groupbuy.merchant.gbMerchantTimeText

import kotlinx.coroutines.flow.StateFlow

/**
 * A known role gets a fixed label. An unknown non-blank role is shown as it is, and a blank role
 * gets the generic member label.
 */
fun gbProviderRoleText(role: String): String = when (role) {
    "owner" -> "负责人"
    "manager" -> "运营"
    "finance" -> "财务"
    "viewer" -> "只读"
    else -> role.ifBlank { "成员" }
}

/**
 * Only 0, 10, 20, 30 and 40 get provider wording here. Every other code is passed to
 * gbMerchantAuditText, so these five take precedence over the merchant labels.
 */
fun gbProviderAuditText(status: Int): String = when (status) {
    0 -> "未提交资料"
    10 -> "审核中"
    20 -> "已驳回"
    30 -> "已通过"
    40 -> "已停用"
    else -> gbMerchantAuditText(status)
}

/**
 * 20 and 40 share the accent color. Any code not listed, including 0, gets subText.
 */
fun gbProviderAuditColor(status: Int) = when (status) {
    10 -> Color(0xFFEA580C)
    20, 40 -> GroupBuyColors.accent
    30 -> Color(0xFF16A34A)
    else -> GroupBuyColors.subText
}

/**
 * Both parts are trimmed before the checks, so whitespace-only parts count as missing. For
 * example, city "A" with district " " gives "A". regionCode is not trimmed, only tested for blank.
 */
fun gbProviderRegionText(region: GroupBuyProviderRegionInfo?): String {
    if (region == null) return "—"
    val city = region.city.trim()
    val district = region.district.trim()
    if (city.isNotBlank() && district.isNotBlank()) return "$city · $district"
    if (district.isNotBlank()) return district
    if (city.isNotBlank()) return city
    return region.regionCode.ifBlank { "—" }
}

fun gbProviderTimeText(raw: String?): String = gbMerchantTimeText(raw)

// bp is in tenths of a percent, shown with one decimal when needed
fun gbProviderRateText(bp: Int): String {
    // Negative input is clamped to 0, so the text never has a minus sign. For example, 125 gives
    // major 12 and minor 5, so "12.5%". 120 gives "12%", and -3 gives "0%".
    val value = bp.coerceAtLeast(0)
    val major = value / 10
    val minor = value % 10
    return if (minor == 0) "$major%" else "$major.$minor%"
}

/**
 * 40 and 50 share subText. Any code not listed gets the lighter hintText.
 */
fun gbProviderDraftStatusColor(status: Int) = when (status) {
    10 -> Color(0xFFEA580C)
    20 -> Color(0xFF2563EB)
    30 -> Color(0xFF16A34A)
    40, 50 -> GroupBuyColors.subText
    else -> GroupBuyColors.hintText
}

/**
 * Codes not listed show their raw number after a prefix, so unexpected values still render
 * readable text.
 */
fun gbProviderInviteStatusText(status: Int): String = when (status) {
    10 -> "生效中"
    20 -> "已用完"
    30 -> "已过期"
    40 -> "已撤销"
    else -> "状态 $status"
}

fun gbProviderBindingStatusText(status: Int): String = when (status) {
    10 -> "待确认"
    20 -> "已绑定"
    30 -> "已解绑"
    40 -> "已拒绝"
    50 -> "已转移"
    else -> "状态 $status"
}

/**
 * Type 5 is a binding-record type that ends a binding. Unknown types get the generic binding
 * label.
 */
fun gbProviderBindingTypeText(type: Int): String = when (type) {
    1 -> "邀请码绑定"
    2 -> "代提交入驻"
    3 -> "平台指定"
    4 -> "存量迁移"
    5 -> "解除绑定"
    else -> "绑定"
}

fun gbProviderCommissionStatusColor(status: Int) = when (status) {
    10 -> Color(0xFFEA580C)
    20 -> Color(0xFF16A34A)
    30, 40 -> GroupBuyColors.subText
    50 -> GroupBuyColors.accent
    else -> GroupBuyColors.hintText
}

/**
 * Unlike the other color maps, 0 is a listed status here and is drawn orange.
 */
fun gbProviderSettlementStatusColor(status: Int) = when (status) {
    0 -> Color(0xFFEA580C)
    10 -> Color(0xFF16A34A)
    20 -> GroupBuyColors.subText
    30 -> GroupBuyColors.accent
    else -> GroupBuyColors.hintText
}

/**
 * 10, 20 and 30 share orange, and 50 and 60 share the accent.
 */
fun gbProviderWithdrawStatusColor(status: Int) = when (status) {
    10, 20, 30 -> Color(0xFFEA580C)
    40 -> Color(0xFF16A34A)
    50, 60 -> GroupBuyColors.accent
    else -> GroupBuyColors.hintText
}

fun gbProviderOrderStatusText(status: Int): String = when (status) {
    10 -> "待支付"
    20 -> "待使用"
    // 25 sits between 20 and 30 for orders that are partly used.
    25 -> "部分使用"
    30 -> "已完成"
    40 -> "退款中"
    50 -> "已退款"
    60 -> "已关闭"
    else -> "状态 $status"
}

fun gbProviderMerchantAuditText(status: Int): String = gbMerchantAuditText(status)

fun gbProviderMerchantAuditColor(status: Int) = gbMerchantAuditColor(status)

/**
 * The label checks in order: sending wins over the countdown, and the countdown wins over the
 * default text. The button is active only when it is enabled, the countdown is exactly 0 and
 * nothing is sending. So 37 shows "37s" and is inactive. A negative value shows the default text
 * but stays inactive.
 */
@Composable
fun GbProviderSendCodeButton(
    enabled: Boolean,
    sending: Boolean,
    countdown: StateFlow<Int>,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val countdownValue by countdown.collectAsState()
    val text = when {
        sending -> "发送中"
        countdownValue > 0 -> "${countdownValue}s"
        else -> "获取验证码"
    }
    val active = enabled && countdownValue == 0 && !sending
    // The fixed 98dp width keeps the button the same size as its label changes. The click modifier
    // is added only when active, so taps while inactive never reach onClick.
    Box(
        modifier = modifier
            .height(44.dp)
            .width(98.dp)
            .background(if (active) GroupBuyColors.accentSoft else GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
            .then(if (active) Modifier.groupBuyClickable(onClick) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (active) GroupBuyColors.accent else GroupBuyColors.hintText,
            fontSize = 13.sp,
            maxLines = 1
        )
    }
}

/**
 * A selected tab gets no click modifier, so tapping the current tab does not call onClick again.
 */
@Composable
fun GbProviderTab(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .height(38.dp)
            .background(if (selected) GroupBuyColors.accentSoft else GroupBuyColors.cardBg, RoundedCornerShape(10.dp))
            .then(if (selected) Modifier else Modifier.groupBuyClickable(onClick)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (selected) GroupBuyColors.accent else GroupBuyColors.subText,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1
        )
    }
}

@Composable
fun GbProviderFormTitle(text: String, modifier: Modifier = Modifier) {
    // The 4dp top padding is chained after the caller's modifier.
    Text(
        text = text,
        modifier = modifier.padding(top = 4.dp),
        color = GroupBuyColors.subText,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
fun GbProviderEmpty(text: String, modifier: Modifier = Modifier) {
    // Fills the width and adds 28dp of vertical padding so the message sits centered in a list
    // area.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 28.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = GroupBuyColors.hintText, fontSize = 13.sp)
    }
}

@Composable
fun GbProviderStat(value: String, label: String, modifier: Modifier = Modifier, valueColor: Color = GroupBuyColors.titleText) {
    // Value and label are both limited to one line, so long text is cut rather than making the
    // card taller.
    Column(
        modifier = modifier
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(value, color = valueColor, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(label, color = GroupBuyColors.hintText, fontSize = 11.sp, maxLines = 1)
    }
}

/**
 * When onClick is null, the row gets no click modifier, the value is drawn in subText and no
 * chevron is shown.
 */
@Composable
fun GbProviderRowAction(
    label: String,
    value: String,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The click modifier is chained before the padding, so it wraps the padded area as well.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.groupBuyClickable(onClick) else Modifier)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 96dp label width lines values up across stacked rows, and the weighted value
        // takes the remaining width.
        Text(label, modifier = Modifier.width(96.dp), color = GroupBuyColors.titleText, fontSize = 14.sp)
        Text(value, modifier = Modifier.weight(1f), color = if (onClick != null) GroupBuyColors.accent else GroupBuyColors.subText, fontSize = 14.sp)
        if (onClick != null) {
            Text("›", color = GroupBuyColors.hintText, fontSize = 18.sp)
        }
    }
}
