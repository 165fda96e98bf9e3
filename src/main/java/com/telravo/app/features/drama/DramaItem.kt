package com.telravo.app.features.drama

/**
 * 短剧条目。集数语义分两类：
 * - [finished] = true：[totalEpisodes] 即总集数，显示「共 N 集」
 * - [finished] = false：[totalEpisodes] 是当前已更新到的集数，显示「更新到 N 集」
 */
data class DramaItem(
    val id: Long,
    val title: String,
    val cover: String = "",
    val totalEpisodes: Int = 0,
    val index: Int = 0,
    val category: String = "",
    val level: Int = 0,
    val favoriteCount: Int = 0,
    val finished: Boolean = false,
    val potential: Boolean = false,
    val createTime: Long = 0L
) {
    /** 卡片集数文案：完结剧「共 N 集」，在更新剧「更新到 N 集」 */
    val episodeText: String
        get() = when {
            // A count of zero or less gives empty text whatever finished is, e.g. 12 gives 共12集
            // when finished and 更新到12集 otherwise.
            totalEpisodes <= 0 -> ""
            finished -> "共${totalEpisodes}集"
            else -> "更新到${totalEpisodes}集"
        }
}
