/*
 * Asks for location permission and, only when it is granted, pushes the map picker; its callback
 * sends the chosen point through the model, and a denial shows a toast.
 */
package com.telravo.app.features.chat

import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.mappicker.MapPickerScreen

/**
 * 请求系统位置权限 → 跳转 [MapPickerScreen] 选点 →
 * 选点回调里通过 [ChatScreenModel.sendLocation] 发出消息。
 *
 * 调用方需要在 suspend 上下文（如 onClick 包在 scope.launch 里）。
 */
internal suspend fun requestLocationAndPick(
    nav: Navigator,
    model: ChatScreenModel,
) {
    if (PermissionManager.request(PermissionType.LOCATION)) {
        nav.push(
            MapPickerScreen({ data ->
                if (AppConfig.App.debug) {
                    // Logs the picked place only in debug builds.
                    println("🟢 [ChatScreen] MapPicker 位置已选: name=${data.name}, lat=${data.lat}, lng=${data.lng}, hasMapImg=${data.mapImg != null}")
                }
                // The place name is used as the label, with a fallback to the address when the
                // name is blank.
                model.sendLocation(
                    data.lat,
                    data.lng,
                    data.name.ifBlank { data.addr },
                    data.mapImg,
                )
            }),
        )
    } else {
        AppToast.show("需要位置权限才能使用地图选点")
    }
}
