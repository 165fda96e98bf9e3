package com.telravo.app.api.model

/** 消费者侧套餐的退款规则，与商家侧同一 JSON 结构 */
typealias GroupBuyRefundPolicy = GroupBuyMerchantDealRefundPolicy
