/*
 * Lists the decoration layers a text card template can carry, each labelled with a short Chinese
 * name.
 */
package com.telravo.app.features.bubblecircle

/**
 * NONE is the default for PostTextCardTemplate.decor and stands for no extra layer.
 */
enum class TextCardDecor {
    NONE,
    FILM_HOLES,        // 电影胶片
    COUPON,            // 复古票券
    FOLDED_CORNER,     // 折角纸张
    NEON_FRAME,        // 霓虹边框
    WINDOW_BAR,        // 窗户标题栏
    POSTCARD_STAMP,    // 旅行邮票
    ENVELOPE_FLAP,     // 信封开口
    SUNBURST,          // 放射光芒
    VINYL,             // 黑胶唱片
    CALENDAR_HEAD,     // 撕页日历
    NEWSPAPER,         // 报刊
    PASSPORT_STAMP,    // 护照盖章
    CHAT_BUBBLES,      // 消息气泡
    CERT_FRAME         // 证书边框
}
