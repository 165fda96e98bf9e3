/*
 * Defines the search tabs, each with a string key and display label.
 */
package com.telravo.app.features.search

enum class UnifiedSearchTab(val key: String, val label: String) {
    ALL("all", "综合"),
    POSTS("posts", "动态"),
    AI("ai", "语聊"),
    DRAMA("drama", "短剧"),
    DEAL("deal", "团购"),
    GOODS("goods", "商品"),
}
