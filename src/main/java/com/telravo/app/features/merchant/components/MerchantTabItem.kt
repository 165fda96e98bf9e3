package com.telravo.app.features.merchant.components

/** 页签的一项。[badge] 为计数，默认 0。 */
data class MerchantTabItem(val key: String, val label: String, val badge: Long = 0)
