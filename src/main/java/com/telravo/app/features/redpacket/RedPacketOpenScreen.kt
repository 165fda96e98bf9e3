/*
 * Shows a red packet dialog over a dark scrim. Tapping its central button calls RedPacketApi.open,
 * spins the button twice around its Y axis, fetches the user's status and then moves to the detail
 * screen. For group packets, a status query runs first, and a terminal result skips the cover and
 * goes straight to detail. Both paths use applyUserStatusToStore, which turns a RedPacketStatus
 * into a RedPacketClaimResult, records it in RedPacketClaimStore and is reported through
 * onClaimResult. Shared Compose state (phase, started, detailOpened) keeps taps, scrim dismissal
 * and navigation from running twice.
 */
package com.telravo.app.features.redpacket

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.RedPacketApi
import com.telravo.app.api.model.RedPacketStatus
import com.telravo.app.features.profile.settings.RealnameRequiredDialog

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * The two halves of the cover use two reds, the open button is filled with gold, and the sender
 * text and avatar square use light gold.
 */
private val CoverRedTop = Color(0xFFE8453C)
private val CoverRedBottom = Color(0xFFD63031)
private val OpenGold = Color(0xFFF0C85A)
private val TextGoldLight = Color(0xFFFFF3D4)

/**
 * The spin ends at 2 × 360 = 720 degrees, a whole number of turns, so the button stops face-on; it
 * runs for 900 ms.
 */
private const val SPIN_TURNS = 2f
private const val SPIN_MS = 900
/**
 * In the graphics layer this is multiplied by screen density, because cameraDistance is given in
 * pixels, so the flip's perspective looks alike across densities.
 */
private const val CAMERA_DISTANCE = 16f

@Composable
fun RedPacketOpenDialog(
    redPacketId: Long,
    payload: RedPacketPayload,
    onDismiss: () -> Unit,
    onNavigateToDetail: (Long) -> Unit,
    onClaimResult: ((RedPacketClaimResult, Long, Boolean) -> Unit)? = null,
) {
    // Set to LOADING while an open request runs; the scrim reads it to ignore taps during that
    // phase.
    var phase by remember { mutableStateOf(OpenPhase.COVER) }
    // Blocks a second open request from repeated taps until the current one ends or is reset after
    // a real-name failure.
    var started by remember { mutableStateOf(false) }
    // Drives the visibility of RealnameRequiredDialog.
    var realnameRequired by remember { mutableStateOf(false) }
    // 保证详情页只被导航一次
    var detailOpened by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // 开启按钮的翻转角度
    val flipRotation = remember { Animatable(0f) }

    // The first call sets detailOpened before navigating, so the status pre-check and the open
    // flow can both reach here but only one opens detail and dismisses the dialog.
    val navigateOnce: () -> Unit = {
        if (!detailOpened) {
            detailOpened = true
            onNavigateToDetail(redPacketId)
            onDismiss()
        }
    }

    // 群红包：先查一次当前用户的领取状态，已处于终态则写入 store 并直接进详情页。
    LaunchedEffect(redPacketId, payload.isGroup) {
        // Non-group packets skip the pre-check and keep the cover.
        if (!payload.isGroup) return@LaunchedEffect
        // A failed query becomes null and ends the effect, leaving the cover to be opened
        // normally; cancellation is rethrown so the coroutine still stops when the dialog leaves
        // composition.
        val status = try {
            RedPacketApi.status(redPacketId, false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return@LaunchedEffect
        // A null result means no terminal state was found, so the cover stays up.
        val result = applyUserStatusToStore(redPacketId, payload.isGroup, status) ?: return@LaunchedEffect
        // The third argument is false on this path and true in the open flow.
        onClaimResult?.invoke(result, redPacketYuanToFen(status.myAmount), false)
        navigateOnce()
    }

    // One coroutine from rememberCoroutineScope runs open, then the spin, then a status query,
    // then navigation, in that order.
    val onOpen: () -> Unit = {
        if (!started) {
            started = true
            phase = OpenPhase.LOADING
            scope.launch {
                try {
                    RedPacketApi.open(redPacketId)
                    // Runs only after open returns without throwing, so a failed open never spins
                    // the button.
                    flipRotation.animateTo(
                        targetValue = SPIN_TURNS * 360f,
                        animationSpec = tween(durationMillis = SPIN_MS),
                    )
                    // An error here is swallowed: no claim result is reported, yet navigation to
                    // detail still happens below.
                    val status = try {
                        RedPacketApi.status(redPacketId, false)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    if (status != null) {
                        val result = applyUserStatusToStore(redPacketId, payload.isGroup, status)
                        if (result != null) {
                            onClaimResult?.invoke(result, redPacketYuanToFen(status.myAmount), true)
                        }
                    }
                    navigateOnce()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // 未实名：回到封面并弹出实名提示
                    if (e.isRealnameRequired()) {
                        // Resetting started and phase lets the user tap again; the spin never ran,
                        // so flipRotation is still at 0.
                        realnameRequired = true
                        started = false
                        phase = OpenPhase.COVER
                    } else {
                        // Any other failure closes the dialog without reaching detail.
                        onDismiss()
                    }
                }
            }
        }
    }

    // A blank nickname falls back to a fixed label, so the title and the avatar letter always have
    // text.
    val senderNickname = payload.senderNickname.ifBlank { "红包" }
    val senderFaceURL = payload.senderFaceURL
    val blessing = if (payload.blessing.isBlank()) "恭喜发财，大吉大利" else payload.blessing

    // Children draw in order: the scrim first, then the card above it so taps on the card don't
    // reach the scrim, then the real-name dialog on top.
    Box(Modifier.fillMaxSize()) {
        // 点击遮罩关闭（加载中除外）
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                ) { if (phase != OpenPhase.LOADING) onDismiss() },
        )

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // 卡片容器
            Box(
                Modifier
                    .width(300.dp)
                    .height(440.dp)
                    .clip(RoundedCornerShape(12.dp)),
            ) {
                // onClose is onDismiss itself, so the close button still works during LOADING,
                // unlike the scrim.
                RedPacketCover(
                    senderNickname = senderNickname,
                    senderFaceURL = senderFaceURL,
                    blessing = blessing,
                    spin = flipRotation,
                    onOpen = onOpen,
                    onClose = onDismiss,
                )
            }
        }
        // 未实名提示弹窗，关闭时一并关闭红包弹窗
        RealnameRequiredDialog(
            visible = realnameRequired,
            onDismiss = { realnameRequired = false; onDismiss() },
        )
    }
}

/**
 * Holds no state of its own; spin.value is read inside the graphicsLayer block, so each animation
 * frame updates the layer without recomposing the cover.
 */
@Composable
private fun RedPacketCover(
    senderNickname: String,
    senderFaceURL: String,
    blessing: String,
    spin: Animatable<Float, AnimationVector1D>,
    onOpen: () -> Unit,
    onClose: () -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        // ── 上半部分（红色背景：头像首字 + 昵称 + 祝福语）──
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.5f)
                .background(CoverRedTop),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(40.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 头像占位：圆角方块 + 昵称首字
                Box(
                    Modifier
                        .size(26.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(TextGoldLight),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = senderNickname.firstOrNull()?.toString() ?: "红",
                        color = CoverRedTop,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "${senderNickname}的红包",
                    color = TextGoldLight,
                    fontSize = 17.sp,
                )
            }
            Spacer(Modifier.height(14.dp))
            Text(
                text = blessing,
                color = TextGoldLight,
                fontSize = 22.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 1.sp,
            )
        }

        // ── 上半 / 下半分界弧形（底边凸进下半）──
        Box(
            Modifier
                .fillMaxWidth()
                .fillMaxSize(0.5f)
                .align(Alignment.TopCenter),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The canvas sits at the bottom of the upper-half box; its path runs along the top
            // edge, down to 15% of the height at both sides, and curves through a control point at
            // 85% in the centre, so on 50 dp the sides sit at 7.5 dp and the curve's midpoint at
            // 0.25·0.15 + 0.5·0.85 + 0.25·0.15 = 0.5 of the height, that is 25 dp.
            Canvas(modifier = Modifier.fillMaxWidth().height(50.dp)) {
                val w = size.width
                val top = Path().apply {
                    moveTo(0f, 0f)
                    lineTo(w, 0f)
                    lineTo(w, size.height * 0.15f)
                    quadraticTo(
                        w / 2f, size.height * 0.85f,   // 底中心、凸进下半
                        0f, size.height * 0.15f,
                    )
                    close()
                }
                drawPath(path = top, color = CoverRedTop)
            }
        }

        // ── 下半部分 ──
        Box(
            Modifier
                .fillMaxWidth()
                .fillMaxSize(0.5f)
                .align(Alignment.BottomCenter)
                .background(CoverRedBottom),
        )

        // ── 中间圆形开启按钮，随 spin 绕 Y 轴翻转 ──
        // 背面朝向（90°..270°）时水平镜像，保持文字正向。
        Box(
            Modifier
                .align(Alignment.Center)
                .graphicsLayer {
                    rotationY = spin.value
                    cameraDistance = CAMERA_DISTANCE * density
                    // The remainder maps the angle into a single turn: at 540 degrees it is 180,
                    // so the layer is mirrored; at 450 it is 90 and at the final 720 it is 0, so
                    // it is not.
                    val normalized = spin.value % 360f
                    if (normalized > 90f && normalized < 270f) scaleX = -1f
                }
                .size(100.dp)
                .clip(CircleShape)
                .background(OpenGold)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onOpen,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "開",
                color = Color(0xFFC0392B),
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // ── 底部关闭 X 按钮（半透明白色底 + 半透明白 X）──
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 24.dp)
                .size(40.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.20f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClose,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "✕",
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 16.sp,
            )
        }
    }
}

/**
 * 按当前用户的领取状态写入 store，返回对应终态；非终态返回 null。
 */
internal fun applyUserStatusToStore(
    redPacketId: Long,
    isGroup: Boolean,
    status: RedPacketStatus,
): RedPacketClaimResult? {
    // 已领取优先：记录自己领到的金额
    if (status.hasReceived) {
        // Having received comes before every other check, so a user who got a share of a packet
        // that is now exhausted or expired still gets CLAIMED with their amount.
        RedPacketClaimStore.markClaimed(redPacketId, redPacketYuanToFen(status.myAmount), isGroup)
        return RedPacketClaimResult.CLAIMED
    }
    // Status 3 maps to EXPIRED and status 4 to REFUNDED, and both are tested before the exhaustion
    // test.
    if (status.status == 3) {
        RedPacketClaimStore.markExpired(redPacketId, isGroup)
        return RedPacketClaimResult.EXPIRED
    }
    if (status.status == 4) {
        RedPacketClaimStore.markRefunded(redPacketId, isGroup)
        return RedPacketClaimResult.REFUNDED
    }
    // 已抢完：status=2，或已领份数达到总份数
    if (status.status == 2 || (status.count > 0 && status.receivedCount >= status.count)) {
        // With count 10 and receivedCount 10 the packet counts as exhausted even when status isn't
        // 2; a count of 0 skips the share test, so 0 >= 0 never marks it exhausted.
        RedPacketClaimStore.markExhausted(redPacketId, isGroup)
        return RedPacketClaimResult.EXHAUSTED
    }
    return null  // 非终态
}

// 未实名：服务端报错信息提到实名认证
private fun Exception.isRealnameRequired(): Boolean =
    this is com.telravo.app.core.network.ApiException && message.orEmpty().contains("实名")
