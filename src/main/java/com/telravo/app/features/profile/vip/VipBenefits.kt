/*
 * Turns VipPermissions into rows for a non-VIP versus VIP comparison table, always starting with
 * two identity rows. If vipLimitEnabled is false, six rows with matching unrestricted texts follow
 * and limitsDisabled is set. Otherwise each row is built from individual flags and limits, and the
 * formatters below show zero or negative limits as unlimited.
 */
package com.telravo.app.features.profile.vip

import com.telravo.app.api.model.VipPermissions

data class VipBenefits(
    val rows: List<VipBenefitRow>,
    val limitsDisabled: Boolean = false
)

const val NON_VIP_GROUP_LIMIT = 3

/**
 * Always shown as the non-VIP message length, because no permission field overrides it.
 */
const val NON_VIP_MESSAGE_LIMIT = 500

fun buildVipBenefits(permissions: VipPermissions): VipBenefits {
    val rows = mutableListOf(
        VipBenefitRow("专属标识", "无", "全页面 VIP 标识"),
        VipBenefitRow("昵称颜色", "黑色固定", "多彩自选"),
    )
    if (!permissions.vipLimitEnabled) {
        rows += listOf(
            VipBenefitRow("语音通话", "可发起", "可发起"),
            VipBenefitRow("视频通话", "可发起", "可发起"),
            VipBenefitRow("已读回执", "与全部好友可见", "与全部好友可见"),
            VipBenefitRow("创建群聊数量", "不限", "不限"),
            VipBenefitRow("文字消息字数", "不限", "不限"),
            VipBenefitRow("视频发送时长", "不限", "不限"),
        )
        return VipBenefits(rows, limitsDisabled = true)
    }
    // With VIP read receipts enabled the two columns differ; otherwise both columns read the same.
    val (readReceiptDesc, readReceiptValue) = when {
        permissions.vipReadReceiptEnabled -> "仅与普通用户互相可见" to "与全部好友可见"
        else -> "所有人不可见" to "所有人不可见"
    }
    // Non-VIP group count is capped at NON_VIP_GROUP_LIMIT; values outside 1 until the limit fall back to it
    val nonVipGroupMax = permissions.maxGroupCount.takeIf { it in 1 until NON_VIP_GROUP_LIMIT } ?: NON_VIP_GROUP_LIMIT
    // The VIP video-call cell and the VIP video-duration cell are fixed, whatever the permissions
    // say.
    rows += listOf(
        VipBenefitRow(
            "语音通话",
            if (permissions.nonVipVoiceCallDisabled) "不可发起" else "可发起",
            if (permissions.vipVoiceCallEnabled) "可发起" else "不可发起",
        ),
        VipBenefitRow(
            "视频通话",
            if (permissions.nonVipVideoCallDisabled) "不可发起" else "可发起",
            "可发起",
        ),
        VipBenefitRow("已读回执", readReceiptDesc, readReceiptValue),
        VipBenefitRow(
            "创建群聊数量",
            maxCountText(nonVipGroupMax, "个"),
            maxCountText(permissions.vipMaxGroupCount, "个"),
        ),
        VipBenefitRow(
            "文字消息字数",
            maxCountText(NON_VIP_MESSAGE_LIMIT, "字"),
            maxCountText(permissions.vipMessageMaxLength, "字"),
        ),
        VipBenefitRow(
            "视频发送时长",
            maxDurationText(permissions.normalUserVideoMaxSeconds),
            "不限",
        ),
    )
    return VipBenefits(rows)
}

/**
 * maxCountText(0, "个") gives "不限", and maxCountText(3, "个") gives "最多 3 个".
 */
fun maxCountText(value: Int, unit: String): String =
    if (value <= 0) "不限" else "最多 $value $unit"

fun maxDurationText(seconds: Int): String =
    if (seconds <= 0) "不限" else "最长 $seconds 秒"

/**
 * Trims the input, keeps at most its first ten characters, and shows "—" when nothing is left.
 */
fun vipExpireDate(expireTime: String): String =
    expireTime.trim().take(10).ifBlank { "—" }
