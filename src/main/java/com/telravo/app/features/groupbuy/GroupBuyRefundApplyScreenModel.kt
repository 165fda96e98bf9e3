package com.telravo.app.features.groupbuy

val GroupBuyRefundReasons = listOf(
    "plan_change" to "不想要了 / 行程有变",
    "wrong_purchase" to "拍错 / 重复购买",
    "store_issue" to "商家服务问题",
    "quality_issue" to "商品或服务与描述不符",
    "other" to "其他原因",
)

/**
 * Unknown codes show as they are, and a blank code shows a placeholder.
 */
fun groupBuyRefundReasonLabel(code: String): String =
    GroupBuyRefundReasons.firstOrNull { it.first == code }?.second ?: code.ifBlank { "未填写" }
