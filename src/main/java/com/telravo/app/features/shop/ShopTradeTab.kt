package com.telravo.app.features.shop

/** 交易页顶部 Tab 的一项：key 为筛选值，label 为展示文案。 */
data class ShopTradeTab(val key: String, val label: String)
