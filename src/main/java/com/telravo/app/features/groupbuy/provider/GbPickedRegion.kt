package com.telravo.app.features.groupbuy.provider

/**
 * 已选中的区域。
 */
data class GbPickedRegion(
    val code: String,
    val province: String,
    val city: String,
    val district: String,
    val provinceCode: String = "",
    val cityCode: String = "",
    val open: Boolean,
    val maxProviders: Int,
    val occupied: Int,
    val remaining: Int,
) {
    // 省、市、区中非空白的部分以空格连接
    val displayName: String
        get() = listOf(province, city, district).filter { it.isNotBlank() }.joinToString(" ")
}
