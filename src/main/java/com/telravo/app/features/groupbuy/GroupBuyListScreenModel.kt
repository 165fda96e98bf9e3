package com.telravo.app.features.groupbuy

val GROUP_BUY_STORE_SORT_OPTIONS = listOf(
    GroupBuyStoreSortOption(GroupBuySort.DEFAULT.key, "综合排序"),
    GroupBuyStoreSortOption("rating", "好评优先"),
    GroupBuyStoreSortOption(GroupBuySort.DISTANCE.key, "距离优先"),
    GroupBuyStoreSortOption("price_asc", "低价优先"),
    GroupBuyStoreSortOption("price_desc", "高价优先"),
)

/**
 * Values are in meters. 0 means no distance limit, and only positive values trigger a location
 * lookup.
 */
val GROUP_BUY_STORE_DISTANCE_OPTIONS = listOf(
    GroupBuyDistanceOption(0, "附近"),
    GroupBuyDistanceOption(500, "500m"),
    GroupBuyDistanceOption(1000, "1km"),
    GroupBuyDistanceOption(3000, "3km"),
    GroupBuyDistanceOption(5000, "5km"),
)
