/*
 * Orders drama lists for ranking: HOT by level, then favorite count, then create time, all
 * descending; NEW by create time only.
 */
@file:JvmName("ShortDramaDataKt")

package com.telravo.app.features.drama

fun List<DramaItem>.sortedForRanking(type: DramaRankingType): List<DramaItem> = when (type) {
    DramaRankingType.HOT ->
        sortedWith(compareByDescending<DramaItem> { it.level }.thenByDescending { it.favoriteCount }.thenByDescending { it.createTime })
    DramaRankingType.NEW ->
        sortedByDescending { it.createTime }
}
