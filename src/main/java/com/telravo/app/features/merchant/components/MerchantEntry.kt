package com.telravo.app.features.merchant.components

/**
 * 功能入口。[ready] 默认为 true。
 */
data class MerchantEntry(val label: String, val ready: Boolean = true, val onClick: () -> Unit)
