package com.telravo.app.features.groupbuy.merchant

/**
 * 地址选择器向上层返回的结构化地址。
 */
data class GroupBuyPickedAddress(
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val address: String = "",
    val cityCode: String = "",
    val districtCode: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val poiName: String = "",
)
