package com.telravo.app.api

/** 经纬度逆解析结果（两边地图统一格式） */
data class MapAddressResult(
    val address: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val street: String = "",
    val streetNumber: String = "",
    val adcode: String = ""
)
