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
    // Captured up front, so the toast names every selected target when all sends succeed;
    // otherwise it names the targets whose send failed.
    val names = selected.map { it.name }
    val failed = mutableListOf<String>()
    try {
        // Targets are sent one after another; a failure only skips that target
        selected.toList().forEach { target ->
            try {
                if (!AiRoleForwardScreen.sendShareToTarget(screen, target)) failed.add(target.name)
            } catch (e: Exception) {
                failed.add(target.name)
                if (AppConfig.App.debug) {
                    println("🟡 [RoleForward] 分享到 ${target.name} 失败: ${e.message}")
                }
            }
        }
        if (failed.isEmpty()) {
            AppToast.show("已分享给 ${names.joinToString("、")}")
        } else {
            AppToast.show("分享给 ${failed.joinToString("、")} 失败")
        }
    } finally {
        // Runs even if the toast throws, so sending is cleared before the screen is popped.
        sending.value = false
        navigator.pop()
    }
}
