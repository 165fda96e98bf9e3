package com.telravo.app.features.mappicker

import com.telravo.app.api.MapProvider

/**
 * 地图选点结果：地点名、地址、坐标、省市区与 adcode、所用地图源，以及静态地图图片字节（可能为空）。
 */
data class MapPickerLocationData(
    val name: String,
    val addr: String,
    val lat: Double,
    val lng: Double,
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val adcode: String = "",
    val provider: MapProvider = MapProvider.TENCENT,
    val mapImg: ByteArray? = null,
)
