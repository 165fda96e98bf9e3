/*
 * Two supported map backends, each carrying full and short display labels.
 */
package com.telravo.app.api

/** 地图提供商 */
enum class MapProvider(val displayName: String, val shortName: String) {
    TENCENT("腾讯地图", "腾讯"),
    AMAP("高德地图", "高德")
}
