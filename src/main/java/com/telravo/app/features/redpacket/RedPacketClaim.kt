/*
 * Claims a red packet while a spin animation runs, then reports the result and either opens the
 * detail view, shows an error, or resets the opening screen. Group packets go through grab and
 * single packets through claim. If no detail comes back, or an API error occurs, group packets
 * fall back to the user's claim status and apply it to the local store. Paths that navigate join
 * the spin job first. Other exceptions restore the cover phase, clear the grabbing flag and snap
 * the spin back to zero.
 */
package com.telravo.app.features.redpacket

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.telravo.app.api.RedPacketApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.ui.AppToast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.claimRedPacket(
    payload: RedPacketPayload,
    redPacketId: Long,
    onClaimResult: ((RedPacketClaimResult, Long, Boolean) -> Unit)?,
    onDismiss: () -> Unit,
    spin: Animatable<Float, AnimationVector1D>,
    navigateToDetailOnce: () -> Unit,
    showRealnameDialog: MutableState<Boolean>,
    phase: MutableState<OpenPhase>,
    isGrabbing: MutableState<Boolean>,
) {
    // The spin is a child coroutine that is joined, not cancelled, before navigating, so
    // navigation waits until it ends on its own.
    val loop = launch { spinJob(spin) }
    try {
        val detail = if (payload.isGroup) {
            RedPacketApi.grab(redPacketId, false)
        } else {
            RedPacketApi.claim(redPacketId, false)
        }
        if (detail != null) {
            val amountFen = redPacketYuanToFen(detail.amount)
            RedPacketClaimStore.markClaimed(redPacketId, amountFen, payload.isGroup)
            // The final true marks a direct claim; the status fallbacks pass false.
            onClaimResult?.invoke(RedPacketClaimResult.CLAIMED, amountFen, true)
            loop.join()
            navigateToDetailOnce()
            return
        }

        // No detail returned: for group packets, fall back to the user's claim status
        val status = if (payload.isGroup) {
            // A failed status lookup becomes null here, so it ends in the failure toast rather
            // than the outer catch.
            try {
                RedPacketApi.status(redPacketId, false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        // A result is reported only when the status was fetched and applyUserStatusToStore mapped
        // it to a non-null result.
        val result = status?.let { applyUserStatusToStore(redPacketId, payload.isGroup, it) }
        if (status != null && result != null) {
            onClaimResult?.invoke(result, redPacketYuanToFen(status.myAmount), false)
            loop.join()
            navigateToDetailOnce()
            return
        }
        AppToast.show("领取失败，请重试")
        onDismiss()
    } catch (e: Exception) {
        // Cancellation is rethrown so it propagates instead of being shown as an error.
        if (e is CancellationException) throw e
        if (AppConfig.App.debug) println("🟡 [RedPacketOpen] " + "开红包异常: ${e.message}")
        if (e is ApiException) {
            val msg = e.message.orEmpty()
            // This message sets the real-name dialog flag and returns without dismissing or
            // resetting the spin.
            if (msg.contains("实名")) {
                showRealnameDialog.value = true
                return
            }
            val status = if (payload.isGroup) {
                try {
                    RedPacketApi.status(redPacketId, false)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }
            val result = status?.let { applyUserStatusToStore(redPacketId, payload.isGroup, it) }
            if (status != null && result != null) {
                onClaimResult?.invoke(result, redPacketYuanToFen(status.myAmount), false)
                loop.join()
                navigateToDetailOnce()
                return
            }
            AppToast.show(e.serverMessage?.takeIf { it.isNotBlank() } ?: "领取失败")
            onDismiss()
            return
        }
        AppToast.show("网络异常，请重试")
        // The screen is put back to its cover so the user can try again.
        phase.value = OpenPhase.COVER
        isGrabbing.value = false
        spin.snapTo(0f)
    }
}
