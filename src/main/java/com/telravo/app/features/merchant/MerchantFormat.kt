/*
 * Supplies the merchant screens with filter tab lists, status-to-label mappings, and helpers for
 * money and number input. Each tab pairs a query key with a display label, and an empty key means
 * no filter. Most label functions show an unknown code as-is. The notice-type mapper instead
 * returns an empty string, or a generic group-buy label. The yuan parser and the cents formatter
 * convert between typed amounts and integer cents.
 */
package com.telravo.app.features.merchant

import com.telravo.app.features.shop.shopYuan

// 商家端本地常量与格式化。

/** 订单状态筛选分段（空串=全部）。 */
val MERCHANT_ORDER_TABS = listOf(
    MerchantTab("", "全部"),
    MerchantTab("paid", "待发货"),
    MerchantTab("awaiting_receipt", "待收货"),
    MerchantTab("completed", "已完成"),
    MerchantTab("cancelled", "已取消")
)

/** 售后列表筛选分段（空串=全部）。 */
val MERCHANT_AFTER_SALE_TABS = listOf(
    MerchantTab("", "全部"),
    MerchantTab("applied", "待处理"),
    MerchantTab("refunded", "已退款"),
    MerchantTab("rejected", "已拒绝")
)

/** 提现状态筛选分段（空串=全部；"failed,rejected"=未成功）。 */
val MERCHANT_WITHDRAW_TABS = listOf(
    MerchantTab("", "全部"),
    MerchantTab("pending", "待审核"),
    MerchantTab("approved", "待打款"),
    MerchantTab("paid", "已打款"),
    MerchantTab("failed,rejected", "未成功")
)

/** 结算状态筛选分段。 */
val MERCHANT_SETTLEMENT_TABS = listOf(
    MerchantTab("", "全部"),
    MerchantTab("pending", "待结算"),
    MerchantTab("settled", "已结算"),
    MerchantTab("rolled_back", "已回滚")
)

/** 卡密 tab：""=全部，"0/1/2"=未使用/已使用/已作废。 */
val MERCHANT_CARD_TABS = listOf(
    MerchantTab("", "全部"),
    MerchantTab("0", "未使用"),
    MerchantTab("1", "已使用"),
    MerchantTab("2", "已作废")
)

/** 商品上下架 tab（status 1/0）。 */
val MERCHANT_GOODS_TABS = listOf(
    MerchantTab("", "全部"),
    MerchantTab("1", "已上架"),
    MerchantTab("0", "已下架")
)

/** 商品类型 chip。 */
val MERCHANT_GOODS_TYPE_FILTERS = listOf(
    MerchantTab("", "不限"),
    MerchantTab("physical", "实物"),
    MerchantTab("virtual", "虚拟")
)

/** 评价审核筛选分段。 */
val MERCHANT_COMMENT_TABS = listOf(
    MerchantTab("", "全部"),
    MerchantTab("pending", "待审核"),
    MerchantTab("approved", "已通过"),
    MerchantTab("rejected", "已驳回")
)

/** 结算提现账户类型。 */
const val MERCHANT_ACCOUNT_TYPE_BANK = "bank"
const val MERCHANT_ACCOUNT_TYPE_ALIPAY = "alipay"

/**
 * A refunded after-sale overrides any order status. For example, status "cancelled" with
 * afterSaleStatus "refunded" still yields the completed-with-refund label. The default empty
 * afterSaleStatus applies no override.
 */
fun merchantOrderStatusText(status: String, afterSaleStatus: String = ""): String {
    // 售后已退款订单展示为「已完成（已退款）」
    if (afterSaleStatus == "refunded") return "已完成（已退款）"
    return when (status) {
        "pending" -> "待付款"
        "paid" -> "待发货"
        "awaiting_receipt" -> "待收货"
        "completed" -> "已完成"
        "cancelled" -> "已取消"
        else -> status
    }
}

/** 商家订单 tab 未读红点 key（仅三态有红点）。 */
fun merchantOrderBadgeKey(tabKey: String): String? = when (tabKey) {
    "paid", "awaiting_receipt", "completed" -> tabKey
    else -> null
}

/**
 * isReturn only changes the "approved" label, to waiting for the buyer to ship the item back. An
 * empty status means the order has no after-sale.
 */
fun merchantAfterSaleStatusText(status: String, isReturn: Boolean = false): String =
    when (status) {
        "" -> "无售后"
        "applied" -> "待处理"
        "approved" -> if (isReturn) "待买家寄回" else "已同意"
        "refunding" -> "退款中"
        "refunded" -> "已退款"
        "rejected" -> "已拒绝"
        else -> status
    }

fun merchantRefundChannelText(channel: String): String = when (channel) {
    "balance" -> "退回余额"
    "channel" -> "原路退回"
    else -> channel
}

fun merchantWithdrawStatusText(status: String): String = when (status) {
    "pending" -> "待审核"
    "approved" -> "待打款"
    "paid" -> "已打款"
    "rejected" -> "已驳回"
    "failed" -> "打款失败"
    else -> status
}

/**
 * Matches against the shared account-type constants, so the labels follow those values if they
 * change.
 */
fun merchantWithdrawAccountTypeText(type: String): String = when (type) {
    MERCHANT_ACCOUNT_TYPE_BANK -> "银行卡"
    MERCHANT_ACCOUNT_TYPE_ALIPAY -> "支付宝"
    else -> type
}

/**
 * Unknown types yield an empty string rather than the raw code. The exception is an unlisted type
 * starting with "groupbuy_", which gets a generic group-buy label.
 */
fun merchantNoticeTypeText(type: String): String = when (type) {
    "new_order" -> "新订单"
    "new_after_sale" -> "新售后"
    "audit_approved" -> "入驻通过"
    "audit_rejected" -> "入驻驳回"
    "ship_reminder" -> "发货提醒"
    "settlement_arrived" -> "结算到账"
    "withdraw_result" -> "提现结果"
    "goods_offline" -> "商品下架"
    "new_comment" -> "新评价"
    "groupbuy_pay_success" -> "团购新订单"
    "groupbuy_verify_success" -> "团购核销"
    "groupbuy_expire_remind" -> "团购到期提醒"
    "groupbuy_refund_apply" -> "团购退款申请"
    "groupbuy_refund_success" -> "团购退款结果"
    "groupbuy_review_reply" -> "团购评价回复"
    "after_sale_result" -> "售后结果"
    else -> if (type.startsWith("groupbuy_")) "团购通知" else ""
}

fun merchantSettlementStatusText(status: String): String = when (status) {
    "pending" -> "待结算"
    "settled" -> "已结算"
    "rolled_back" -> "已回滚"
    else -> status
}

/**
 * Any value other than 1 or 0, including negatives, maps to the unknown label.
 */
fun merchantGoodsStatusText(status: Int): String = when (status) {
    1 -> "已上架"
    0 -> "已下架"
    else -> "未知"
}

/** 分佣比例文本（千分比 permille：35 → 3.5%）。0/负 = 不抽成。 */
fun merchantCommissionText(permille: Int): String {
    // Zero and negative values both mean no commission is taken.
    if (permille <= 0) return "不抽成"
    // Integer division and remainder split permille into percent digits. For example, 35 gives 3
    // and 5, so "3.5%", and 120 gives 12 and 0, so "12%" with no decimal.
    val intPart = permille / 10
    val frac = permille % 10
    return if (frac == 0) "$intPart%" else "$intPart.$frac%"
}

/**
 * 元文本 → 分（Long）。
 * - 最多 9 位整数、2 位小数，超出即拒。
 * - 非法 → null。空串 / 纯空白 → null。
 */
private val MERCHANT_YUAN_PATTERN = Regex("^\\d{1,9}(\\.\\d{0,2})?$")

fun merchantParseYuanToCents(input: String): Long? {
    // Normalises the input before validation. It strips one leading currency sign, turns the
    // full-width period into a dot, and drops both comma forms and inner spaces, so "¥1,234。5"
    // becomes "1234.5".
    val cleaned = input.trim()
        .removePrefix("¥")
        .trim()
        .replace('。', '.')
        .replace("，", "")
        .replace(",", "")
        .replace(" ", "")
    if (cleaned.isEmpty()) return null
    // The pattern accepts a trailing dot, such as "12.", which leaves frac empty and yields 1200.
    // The nine-digit cap keeps ip * 100 well inside Long.
    if (!MERCHANT_YUAN_PATTERN.matches(cleaned)) return null
    val intPart: String
    val frac: String
    val dot = cleaned.indexOf('.')
    if (dot < 0) { intPart = cleaned; frac = "" } else {
        intPart = cleaned.substring(0, dot)
        frac = cleaned.substring(dot + 1)
    }
    val ip = intPart.toLongOrNull() ?: return null
    // Right-pads the fraction to cents. For example, "5" becomes "50" and "" becomes "00", so
    // "12.5" gives 1250 and "12" gives 1200.
    val fp = frac.padEnd(2, '0').take(2).toLongOrNull() ?: return null
    return ip * 100L + fp
}

/** 分 → 元文本（输入框预填用；≤0 返回空）。 */
fun merchantCentsToYuanInput(cents: Long): String = if (cents <= 0L) "" else shopYuan(cents)

/** Int → 文本。 */
fun merchantIntToInput(value: Int): String = value.toString()
