/*
 * Gives group-buy screens a phone dialer and a map opener. Dialing keeps only digits and a leading
 * '+', then passes a tel: URL to PlatformUrlLauncher. Map opening validates the coordinates, hands
 * off to GroupBuyOpenInMapApp, and shows a toast when that returns false.
 */
package com.telravo.app.features.groupbuy.platform

import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.PlatformUrlLauncher

/**
 * 团购模块的平台能力入口（亮度、防录屏与地图 App 见 GroupBuyPlatform_android.kt）。
 * 业务层只认这里，不直接碰系统 API：
 * - [GroupBuyDial] → openUrl（tel:）；
 * - [GroupBuyOpenInMapApp] → 地图 App scheme / geo:；
 * - 亮度/防录屏 → PermissionManager.currentActivity().window。
 */

fun GroupBuyDial(phone: String) {
    // 只保留数字，'+' 仅允许出现在首位
    val clean = phone.trim().filterIndexed { index, c -> c.isDigit() || (c == '+' && index == 0) }
    if (clean.isBlank()) return
    PlatformUrlLauncher.openUrl("tel:$clean")
}

/**
 * Treats exactly (0.0, 0.0) as unset, so default-zero coordinates are ignored just like
 * out-of-range ones.
 */
internal fun groupBuyValidCoordinate(latitude: Double, longitude: Double): Boolean =
    latitude in -90.0..90.0 && longitude in -180.0..180.0 && !(latitude == 0.0 && longitude == 0.0)

/**
 * 用外部地图 App 打开团购点位；坐标无效时忽略，没有可用地图时提示。
 */
fun GroupBuyOpenMap(
    latitude: Double,
    longitude: Double,
    name: String = "",
    address: String = "",
) {
    if (!groupBuyValidCoordinate(latitude, longitude)) return
    if (!GroupBuyOpenInMapApp(latitude, longitude, name, address)) {
        AppToast.show("未安装地图应用")
    }
}
