package com.telravo.app.features.groupbuy.merchant

// 商家中心入口项
internal data class MerchantCenterEntry(
    val label: String,
    val hint: String,
    val onClick: () -> Unit,
)
