/*
 * Shows a confirmation screen for an incoming transfer, with the sender header, amount and times,
 * and then either a claim button or a status label. Status, the in-flight flag, dialog visibility
 * and the resolved claim time are remembered Compose state, so every change recomposes the screen.
 * If the screen opens already claimed but without a claim time, a one-off effect fetches the
 * transfer detail and parses the server's time string. Claiming runs in a coroutine. Success marks
 * the transfer claimed with the device clock and notifies onClaimed, and an ApiException
 * mentioning "实名" opens the real-name dialog.
 */
package com.telravo.app.features.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.TransferApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.profile.settings.RealnameRequiredDialog
import com.telravo.app.features.profile.settings.formatYuanAmount

import kotlinx.coroutines.launch

/**
 * 转账收款确认页
 */
data class TransferReceiptScreen(
    val transferId: Long,
    val senderName: String = "",
    val senderFaceURL: String = "",
    /** 金额（分） */
    val amountFen: Long = 0L,
    /** 转账发起时间（ms） */
    val createTimeMs: Long = 0L,
    /** 进入页面时的状态：0 待收款 / 1 已收款（已收款且无收款时间时拉取详情取收款时间） */
    val initialStatus: Int = 0,
    /** 收款时间（ms）；为 0 时在 [initialStatus]==1 下可拉详情补全 */
    val claimTimeMs: Long = 0L,
    /** 收款成功后回调 */
    val onClaimed: (() -> Unit)? = null
) : Screen {

    @Composable
    override fun Content() {
        val scope = rememberCoroutineScope()

        // Fen are converted to yuan by floating division before formatting, e.g. 12345 becomes
        // 123.45.
        val amountStr = formatYuanAmount(amountFen / 100.0)

        // Seeded from initialStatus only on first composition, since remember has no key, and
        // afterwards changed only by a successful claim.
        var status by remember { mutableStateOf(initialStatus) }
        var isClaiming by remember { mutableStateOf(false) }
        var showRealnameDialog by remember { mutableStateOf(false) }

        // 收款成功时刻（仅本会话成功收款后为真实时间；已收款若 initialStatus==1 且 claimTimeMs>0 则直接用；否则可拉详情）
        var resolvedClaimTimeMs by remember { mutableStateOf(claimTimeMs) }

        // Keyed on transferId, so the fetch runs once per id and is cancelled if the screen leaves
        // composition.
        LaunchedEffect(transferId) {
            // Fetches only when claimed, no claim time was passed and the id is positive, e.g.
            // status 1, time 0, id 42.
            if (initialStatus == 1 && claimTimeMs <= 0L && transferId > 0) {
                try {
                    val detail = TransferApi.detail(transferId, false)
                    if (detail != null) {
                        // An unparsable string yields 0, and the check below then keeps the
                        // previous value.
                        val ms = parseClaimTimeToMs(detail.claimTime)
                        if (ms > 0L) {
                            resolvedClaimTimeMs = ms
                            if (AppConfig.App.debug) {
                                println("🟢 [TransferReceipt] 拉取收款时间成功 transferId=$transferId claimTime=${detail.claimTime}")
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Failures are swallowed and logged only in debug builds, so
                    // resolvedClaimTimeMs stays at its initial value.
                    if (AppConfig.App.debug) {
                        println("🟡 [TransferReceipt] 拉取详情异常: ${e.message}")
                    }
                }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ReceiptBgWarm)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
            ) {
                // ---- Nav bar ----
                ReceiptHeader(
                    senderName = senderName,
                    senderFaceURL = senderFaceURL
                )

                Spacer(Modifier.height(20.dp))

                // ---- 金额卡片 ----
                ReceiptAmountCard(amountText = amountStr)

                Spacer(Modifier.height(24.dp))

                // The claim time is passed only when status is 1, so a nonzero time on an
                // unclaimed transfer is not shown.
                ReceiptTimeCard(
                    createTimeMs = createTimeMs,
                    claimTimeMs = if (status == 1) resolvedClaimTimeMs else 0L,
                    statusAfterLoad = status
                )

                Spacer(Modifier.height(32.dp))

                // ---- 操作按钮 ----
                if (status == 0) {
                    // The early return on isClaiming stops repeated taps from launching a second
                    // claim while one is in flight.
                    ReceiptActionButton(
                        isClaiming = isClaiming,
                        onClick = {
                            if (isClaiming) return@ReceiptActionButton
                            isClaiming = true
                            scope.launch {
                                try {
                                    val ok = TransferApi.claim(transferId, true)
                                    // A false result leaves status at 0 with no message, and the
                                    // finally block re-enables the button.
                                    if (ok) {
                                        status = 1
                                        // The claim time is stamped from the device clock, not
                                        // taken from the server.
                                        resolvedClaimTimeMs = currentTimeMillis()
                                        if (AppConfig.App.debug) {
                                            println("🟢 [TransferReceipt] 收款成功 transferId=$transferId amount=$amountFen")
                                        }
                                        // Runs after the local state is updated, so the screen
                                        // already shows the claimed state when the caller reacts.
                                        onClaimed?.invoke()
                                    }
                                } catch (e: Exception) {
                                    if (AppConfig.App.debug) {
                                        println("🟡 [TransferReceipt] 收款异常: ${e.message}")
                                    }
                                    // realname check -> popup
                                    if (e is ApiException &&
                                        e.message?.contains("实名") == true
                                    ) {
                                        // Only an ApiException whose message contains "实名" opens
                                        // the dialog; other errors are only logged in debug
                                        // builds.
                                        showRealnameDialog = true
                                    }
                                } finally {
                                    // Runs on success, false result or exception alike, so the
                                    // button never stays stuck in the claiming state.
                                    isClaiming = false
                                }
                            }
                        }
                    )
                } else {
                    // Any nonzero status shows the label instead of the button.
                    DetailStatusLabel(statusCode = status)
                }

                Spacer(Modifier.height(40.dp))
            }
        }

        // The dialog is always composed, and its visibility is driven by showRealnameDialog, which
        // is cleared on dismiss.
        RealnameRequiredDialog(
            visible = showRealnameDialog,
            onDismiss = { showRealnameDialog = false }
        )
    }
}

// 服务端收款时间 "yyyy-MM-dd HH:mm:ss" 转毫秒；无法解析时为 0
private fun parseClaimTimeToMs(claimTime: String): Long =
    runCatching { java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).parse(claimTime)?.time }
        .getOrNull() ?: 0L
