/*
 * Defines the group-buy module's shared colors as constant Compose Color values. The capitalized
 * properties and the textPrimary-style names are getters that return the lowercase values.
 * Changing a lowercase color therefore changes its aliases too.
 */
package com.telravo.app.features.groupbuy.components

import androidx.compose.ui.graphics.Color

/** 拼团模块色板。 */
object GroupBuyColors {
    val pageBg = Color(0xFFF5F6F8)
    val cardBg = Color.White
    val titleText = Color(0xFF1F2937)
    val subText = Color(0xFF6B7280)
    val hintText = Color(0xFF9CA3AF)
    val divider = Color(0xFFF1F5F9)
    val tagBg = Color(0xFFF3F4F6)
    val searchBg = Color(0xFFF2F3F5)
    val filterPillBg = Color(0xFFECEEF1)
    val filterText = Color(0xFF4B5563)
    val accent = Color(0xFFE92817)
    val accentSoft = Color(0xFFFDECEA)
    val accentBorder = Color(0xFFFCA5A5)
    val seckill = Color(0xFFFF6A00)
    val seckillSoft = Color(0xFFFFF3E8)
    val star = Color(0xFFF59E0B)
    val starEmpty = Color(0xFFE5E7EB)
    val accentDeep = Color(0xFFB91C1C)
    val warning = Color(0xFFF59E0B)
    val danger = Color(0xFFDC2626)
    val fillMuted = Color(0xFFF3F4F6)
    /**
     * A two-color list rather than a single Color, so it can feed a gradient Brush.
     */
    val merchantListGradient = listOf(Color(0xFFFFEDE9), Color(0xFFF5F6F8))

    // 旧写法的别名（部分页面仍以这些名字取色）
    @get:JvmName("PageBg")
    val PageBg get() = pageBg
    /**
     * JvmName gives each capitalized alias a distinct JVM getter name. Without it, CardBg's
     * default getter getCardBg would clash with cardBg's.
     */
    @get:JvmName("CardBg")
    val CardBg get() = cardBg
    @get:JvmName("TitleText")
    val TitleText get() = titleText
    @get:JvmName("SubText")
    val SubText get() = subText
    @get:JvmName("HintText")
    val HintText get() = hintText
    @get:JvmName("Divider")
    val Divider get() = divider
    @get:JvmName("TagBg")
    val TagBg get() = tagBg
    @get:JvmName("SearchBg")
    val SearchBg get() = searchBg
    @get:JvmName("Accent")
    val Accent get() = accent
    @get:JvmName("AccentSoft")
    val AccentSoft get() = accentSoft
    @get:JvmName("AccentDeep")
    val AccentDeep get() = accentDeep
    @get:JvmName("Seckill")
    val Seckill get() = seckill
    /**
     * These aliases need no JvmName, since their names differ from the lowercase originals by more
     * than case.
     */
    val textPrimary get() = titleText
    val primaryText get() = titleText
    val secondaryText get() = subText
    val textHint get() = hintText
    val mutedText get() = hintText
}
