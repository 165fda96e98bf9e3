package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast

import kotlin.coroutines.cancellation.CancellationException

private suspend fun forwardAll(
    selected: SnapshotStateList<ShareTarget>,
    screen: CirclePostForwardScreen,
    navigator: Navigator,
    sending: MutableState<Boolean>,
) {
    val names = mutableListOf<String>()
    try {
        var anySent = false
        // Loops over a copy of the selection; each target's exception other than cancellation is caught, so one failure
        // never stops the remaining sends.
        selected.toList().forEach { target ->
            try {
                if (screen.sendShareToTarget(target)) {
                    anySent = true
                    names.add(target.name)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [CircleForward] 转发到 ${target.name} 失败: ${e.message}")
            }
        }
        if (names.isNotEmpty()) AppToast.show("已转发给 ${names.joinToString("、")}")
        // The share is recorded only when at least one target succeeded
        if (anySent) CirclePostShareSender.recordShareOnce(screen.post.id)
    } finally {
        // Runs even if the toast or recording throws, so sending is reset and the screen is left.
        sending.value = false
        navigator.pop()
    }
}
