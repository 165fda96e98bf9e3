package com.telravo.app.features.groupbuy

/** 评价筛选标签文案 → 标签 key 映射 */
fun groupBuyReviewTagKey(tag: String): String = when (tag) {
    "图·视频" -> "image"
    "好评" -> "good"
    "中评" -> "middle"
    "差评" -> "bad"
    "有图" -> "image"
    "good" -> "good"
    "middle" -> "middle"
    "bad" -> "bad"
    "image" -> "image"
    else -> tag
}
