/*
 * Wraps normal and group-buy favorites in one sealed type that carries a list key and a
 * preformatted time label. It merges both lists in descending string order of the raw createTime.
 * The sort is stable, so on equal times normal entries stay ahead of group-buy ones.
 */
package com.telravo.app.features.profile.favorites

import com.telravo.app.api.model.FavoriteItem
import com.telravo.app.api.model.GroupBuyFavoriteItem

sealed interface FavoriteListEntry {
    /**
     * The fav_ and gb_ prefixes keep the two kinds from ever sharing a key. Group-buy keys use
     * targetType and targetId, the same pair the screen model deduplicates and deletes on.
     */
    val key: String
    val timeLabel: String

    class Normal(val item: FavoriteItem, override val timeLabel: String) : FavoriteListEntry {
        override val key: String get() = "fav_${item.id}"
    }

    class GroupBuy(val item: GroupBuyFavoriteItem, override val timeLabel: String) : FavoriteListEntry {
        override val key: String get() = "gb_${item.targetType}_${item.targetId}"
    }
}

/**
 * 合并普通收藏与团购收藏，按 createTime 倒序（新的在前）；[formatTime] 生成每条的时间文案。
 */
internal fun favoriteEntriesSortedByTime(
    items: List<FavoriteItem>,
    groupBuyItems: List<GroupBuyFavoriteItem>,
    formatTime: (String) -> String,
): List<FavoriteListEntry> =
    (items.map { it.createTime to FavoriteListEntry.Normal(it, formatTime(it.createTime)) } +
        groupBuyItems.map { it.createTime to FavoriteListEntry.GroupBuy(it, formatTime(it.createTime)) })
        .sortedByDescending { it.first }
        .map { it.second }
