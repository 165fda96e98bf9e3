/*
 * Holds review image and text limits and labels for ratings 1 to 5.
 */
package com.telravo.app.features.groupbuy

// 图片最多 9 张，文本最多 1000 字。
internal const val REVIEW_IMAGE_MAX = 9
internal const val REVIEW_TEXT_MAX = 1000

internal val GroupBuyRatingText = mapOf(1 to "非常不满意", 2 to "不太满意", 3 to "一般", 4 to "满意", 5 to "非常满意")
