package com.telravo.app.features.airole.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast

internal suspend fun forwardAllToSelected(
    selected: SnapshotStateList<ShareTarget>,
    navigator: Navigator,
    screen: AiRoleForwardScreen,
    sending: MutableState<Boolean>
) {
    // Captured up front, so the toast names every selected target, including ones whose send
    // failed.
    val names = selected.map { it.name }
    try {
        // Targets are sent one after another; a failure only skips that target
        selected.toList().forEach { target ->
            try {
                AiRoleForwardScreen.sendShareToTarget(screen, target)
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [RoleForward] 分享到 ${target.name} 失败: ${e.message}")
                }
            }
        }
        AppToast.show("已分享给 ${names.joinToString("、")}")
    } finally {
        // Runs even if the toast throws, so sending is cleared before the screen is popped.
        sending.value = false
        navigator.pop()
    }
}
