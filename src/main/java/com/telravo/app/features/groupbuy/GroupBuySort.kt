/*
 * Sort options for the list, each pairing a request key with a display label; both price options
 * share the same label.
 */
package com.telravo.app.features.groupbuy

// 列表排序选项：key 为排序键，label 为前端展示文案
enum class GroupBuySort(val key: String, val label: String) {
    DEFAULT("default", "综合"),
    SALES("sales", "销量"),
    DISTANCE("distance", "距离"),
    PRICE_ASC("price_asc", "价格"),
    PRICE_DESC("price_desc", "价格")
}
