/*
 * A selectable city with an index letter derived from its pinyin.
 */
package com.telravo.app.features.groupbuy

/** 城市搜索选项（code/name/pinyin/province，initial 由 pinyin 首字母派生）。 */
data class GroupBuyCityOption(
    val code: String,
    val name: String,
    val pinyin: String,
    val province: String
) {
    /**
     * "beijing" gives 'B'; empty pinyin or a first char outside A–Z gives '#'.
     */
    val initial: Char
        get() = pinyin.firstOrNull()?.uppercaseChar()?.takeIf { it in 'A'..'Z' } ?: '#'
}
