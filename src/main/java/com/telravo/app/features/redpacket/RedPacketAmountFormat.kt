/*
 * Rounds yuan doubles to whole fen and renders fen as two-decimal text, so the display never shows
 * floating-point tails.
 */
package com.telravo.app.features.redpacket

import kotlin.math.round

/**
 * 金额展示与换算（整数分 Long）。
 * 统一 0.1 / 0.10 / 0.01 等输入显示为两位小数，避免精度尾巴。
 */
fun redPacketYuanToFen(yuan: Double): Long = round(yuan * 100).toLong()
/** 单位元 → "12.30" 两位小数展示 */
fun formatRedPacketYuan(value: Double): String = formatRedPacketFen(redPacketYuanToFen(value))
/** 单位分 → "1550" -> "15.50" 两位小数展示 */
fun formatRedPacketFen(cents: Long): String {
    // The sign is split off so division and remainder work on a non-negative value: -1550 gives
    // "-15.50", and 5 pads to "0.05".
    val neg = cents < 0L
    val absCents = if (neg) -cents else cents
    val yuan = absCents / 100
    val fen = absCents % 100
    return buildString {
        if (neg) append('-')
        append(yuan)
        append('.')
        append(fen.toString().padStart(2, '0'))
    }
}
