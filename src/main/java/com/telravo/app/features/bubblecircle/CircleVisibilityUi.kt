/*
 * Extension properties give each CircleVisibility value a short Chinese label and a longer Chinese
 * hint. Neither when has an else branch, so adding a new visibility value stops compilation until
 * both are updated.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.api.model.CircleVisibility

/** 中文标签 */
val CircleVisibility.labelZh: String
    get() = when (this) {
        CircleVisibility.Public -> "公开"
        CircleVisibility.Friends -> "好友可见"
        CircleVisibility.Private -> "仅自己"
        CircleVisibility.Custom -> "指定好友"
    }

val CircleVisibility.hintZh: String
    get() = when (this) {
        CircleVisibility.Public -> "所有人可见"
        CircleVisibility.Friends -> "仅你的好友可见"
        CircleVisibility.Private -> "仅自己可见"
        CircleVisibility.Custom -> "仅指定的好友可见"
    }
