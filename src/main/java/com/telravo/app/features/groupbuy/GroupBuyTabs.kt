package com.telravo.app.features.groupbuy

/** 交易类页面顶部 Tab：key 为筛选值（空串表示全部），label 为展示文案。 */
data class GroupBuyTradeTab(val key: String, val label: String)

/** 搜索结果类型：key 即 /search 接口的 type 参数。 */
enum class GroupBuySearchType(val key: String, val label: String) {
    DEAL("deal", "团购"),
    STORE("store", "门店"),
}

/** 门店列表排序项：key 为排序键，label 为展示文案。 */
data class GroupBuyStoreSortOption(val key: String, val label: String)
