package com.telravo.app.features.profile.settings

import com.telravo.app.api.model.NumberMallItem

/** 推荐分组 */
internal data class MallRecommendGroup(
    val key: String,
    val label: String,
    val items: List<NumberMallItem>,
)
