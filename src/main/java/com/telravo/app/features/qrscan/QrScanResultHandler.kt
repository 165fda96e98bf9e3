/*
 * Turns a raw scanned string into navigation by parsing it with parseQrScanResult and branching on
 * the result. User, group, device-authorization and PC-login results each push their matching
 * screen onto AppNavigator. Plain text goes to onPlain and does not navigate. onBeforeNavigate
 * runs just before each push, never for plain text.
 */
package com.telravo.app.features.qrscan

import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.model.FriendSource
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.group.GroupProfileScreen
import com.telravo.app.features.profile.FriendProfileScreen

/**
 * 统一处理扫码结果
 * 自动识别用户 / 群 / 设备授权 / PC 登录等结构并导航，其它内容通过 [onPlain] 交给调用方
 * @return 是否处理了该结果（空白内容返回 false）
 */
fun handleQrScanResult(
    raw: String,
    onBeforeNavigate: () -> Unit = {},
    onPlain: (String) -> Unit = {}
): Boolean {
    // Empty or whitespace-only input stops here, before parsing. This is the only path that
    // returns false.
    if (raw.isBlank()) return false

    when (val result = parseQrScanResult(raw)) {
        is QrScanResult.User -> {
            onBeforeNavigate()
            AppNavigator.push(
                FriendProfileScreen(
                    peerUserID = result.userId,
                    source = FriendSource.SCAN
                )
            )
        }
        is QrScanResult.Group -> {
            onBeforeNavigate()
            // A scan result carries only the group id, so the name is left empty.
            AppNavigator.push(GroupProfileScreen(groupID = result.groupId, groupName = ""))
        }
        is QrScanResult.DeviceAuth -> {
            onBeforeNavigate()
            AppNavigator.push(DeviceAuthConfirmScreen(token = result.token))
        }
        is QrScanResult.PcLogin -> {
            onBeforeNavigate()
            AppNavigator.push(
                PcLoginConfirmScreen(
                    token = result.token,
                    city = result.city,
                    computerName = result.computerName
                )
            )
        }
        is QrScanResult.Plain -> onPlain(result.text)
    }
    // Every non-blank input ends up here, plain text included, because handing it to onPlain
    // counts as handled.
    return true
}
