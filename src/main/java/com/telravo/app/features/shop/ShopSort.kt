package com.telravo.app.features.shop

/** 排序项（key 对应后端 list 的 sort 参数） */
enum class ShopSort(val key: String, val label: String) {
    /**
     * The key is sent as the list sort parameter, so keep it stable.
     */
    DEFAULT("default", "综合"),
    HOT("hot", "销量"),
    NEW("new", "最新"),
    PRICE_ASC("price_asc", "价格↑"),
    PRICE_DESC("price_desc", "价格↓"),
}
