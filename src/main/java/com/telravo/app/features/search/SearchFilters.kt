/*
 * Filter and mode choices of the unified search; an empty key is left out of the request.
 */
package com.telravo.app.features.search

/** 动态排序 */
enum class PostSearchSort(val key: String, val label: String) {
    RELEVANCE("", "综合"),
    LATEST("latest", "最新"),
    HOT("hot", "最热"),
}

/** 动态发布时间范围 */
enum class PostSearchRange(val key: String, val label: String) {
    ALL("", "不限时间"),
    DAY("day", "一天内"),
    WEEK("week", "一周内"),
    MONTH("month", "一月内"),
}

/** 动态媒体类型 */
enum class PostSearchMedia(val key: String, val label: String) {
    ALL("", "全部"),
    IMAGE("image", "图片"),
    VIDEO("video", "视频"),
}

/** 团购搜索：搜套餐或搜门店 */
enum class GroupBuySearchMode(val key: String, val label: String) {
    DEAL("deal", "套餐"),
    STORE("store", "门店"),
}
