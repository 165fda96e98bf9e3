package com.telravo.app.features.groupbuy.platform

import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.PlatformUrlLauncher

/**
 * 团购模块的平台能力入口（跨平台函数签名，各平台用 actual 实现）。
 * 业务层只认这里，不直接碰系统 API：
 * - [GroupBuyDial] → openUrl（tel:）；
 * - [GroupBuyOpenInMapApp] → 地图 App scheme / geo:；
 * - 亮度/防录屏 → PermissionManager.currentActivity().window。
 */

fun GroupBuyDial(phone: String) {
    // 只保留数字，'+' 仅允许出现在首位
    val clean = phone.trim().filterIndexed { index, c -> c.isDigit() || (c == '+' && index == 0) }
    // Input like "+86 138-0000" becomes "+861380000". A number with no digits leaves nothing to
    // dial, so no intent is sent.
    if (clean.isBlank()) return
    PlatformUrlLauncher.openUrl("tel:$clean")
}

/** 最大化屏幕亮度（离开页面需 [GroupBuyRestoreBrightness] 恢复）。 */
expect fun GroupBuyMaxBrightness()

/** 恢复到最大化前的屏幕亮度。 */
expect fun GroupBuyRestoreBrightness()

/** 防录屏/截屏：敏感页置位 FLAG_SECURE，离开时复位。 */
expect fun GroupBuySetSecureScreen(enabled: Boolean)

/** 依次尝试用高德/百度/腾讯地图打开驾车路线，均不可用时退回系统 geo:，成功打开返回 true。 */
internal expect fun GroupBuyOpenInMapApp(
    latitude: Double,
    longitude: Double,
    name: String,
    address: String,
): Boolean

/**
 * Exactly (0.0, 0.0) is rejected because GroupBuyPickedAddress defaults both fields to 0.0, so it
 * marks an unset location.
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
