package com.telravo.app.features.drama

import com.bytedance.sdk.djx.model.DJXDrama

private val TAG: String = "ShortDrama"

/**
 * Maps an SDK drama to a DramaItem. A null title or type becomes an empty string, and only status
 * 0 counts as completed.
 */
internal fun DJXDrama.toItem() =
    DramaItem(
        id = id,
        title = title.orEmpty(),
        // Use the main cover unless it is blank, then the first extra cover image.
        cover = (coverImage?.takeIf { it.isNotBlank() })
            ?: coverImages2?.firstOrNull()?.url
            ?: "",
        totalEpisodes = total,
        index = index,
        category = type ?: "",
        level = levelLabel,
        favoriteCount = favoriteCount,
        finished = status == 0,
        potential = isPotential,
        createTime = createTime,
    )
