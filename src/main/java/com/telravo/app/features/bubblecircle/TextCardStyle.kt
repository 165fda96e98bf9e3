/*
 * Lists the overall card styles; PostTextCardTemplate defaults to PAPER.
 */
package com.telravo.app.features.bubblecircle

enum class TextCardStyle {
    PAPER,     // 纸张（默认）
    POLAROID,  // 拍立得
    TICKET     // 票根
}
