package com.telravo.app.features.notification

/**
 * 骨架项数据。
 * @param nameFraction 标题骨架宽度比例 (0-1)
 * @param descFraction 描述骨架宽度比例 (0-1)
 * @param timeFraction 时间骨架宽度比例 (0-1)
 */
internal data class SkeletonRow(
    val nameFraction: Float,
    val descFraction: Float,
    val timeFraction: Float,
)
