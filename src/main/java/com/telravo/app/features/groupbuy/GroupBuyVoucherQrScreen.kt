/*
 * Shows the QR code for one group-buy voucher and refreshes it on a timer. A screen model, tagged
 * by voucher id, supplies the voucher, QR, loading, refreshing and error states, and this screen
 * collects them as Compose state. While the screen is on top of the stack, brightness is raised
 * and the secure-screen flag is on. Two effects refresh the QR: one runs once if the current QR
 * has already expired, and one loops every refreshAfter seconds. The body shows a loading state,
 * an unusable-status message, an error with reload, or the QR with the code, store and rules.
 * Private helpers render the copyable code, up to seven rule lines and a per-second expiry
 * countdown.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.api.model.GroupBuyVoucher
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.groupbuy.platform.GroupBuyMaxBrightness
import com.telravo.app.features.groupbuy.platform.GroupBuyRestoreBrightness
import com.telravo.app.features.groupbuy.platform.GroupBuySetSecureScreen

import io.github.alexzhirkevich.qrose.rememberQrCodePainter
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.barcode
import io.github.rabehx.iconsax.outline.messageText
import io.github.rabehx.iconsax.outline.refresh

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.PlatformClipboard
import com.telravo.app.features.groupbuy.components.GroupBuyTag
import io.github.rabehx.iconsax.outline.copy
import io.github.rabehx.iconsax.outline.infoCircle

/**
 * 团购券二维码页。
 *
 * - 当前页面在栈顶时调高亮度，离开时恢复亮度；
 * - 仅当前页面在栈顶时开启防截屏保护；
 * - 按服务端返回的 refreshAfter 秒数自动刷新，未给出时每 50 秒刷新一次。
 */
class GroupBuyVoucherQrScreen(private val voucherId: String) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        // The tag carries voucherId, so each voucher gets its own model. The factory lambda only
        // builds a model when none is held under that tag yet.
        val model = rememberScreenModel(tag = "groupbuy_voucher_qr:$voucherId") {
            GroupBuyVoucherQrScreenModel(voucherId)
        }
        val voucher by model.voucher.collectAsState()
        val qr by model.qr.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isRefreshing by model.isRefreshing.collectAsState()
        val errorMessage by model.errorMessage.collectAsState()
        val currentScreenIsTop = LocalIsTopScreen.current

        // Keyed on currentScreenIsTop. When it flips, the old effect's onDispose runs before the
        // new effect starts. onDispose checks its own captured flag, so an effect started while
        // not on top never restores brightness or clears the secure flag it did not set.
        DisposableEffect(currentScreenIsTop) {
            if (currentScreenIsTop) {
                GroupBuyMaxBrightness()
                GroupBuySetSecureScreen(true)
            }
            onDispose {
                if (currentScreenIsTop) {
                    GroupBuySetSecureScreen(false)
                    GroupBuyRestoreBrightness()
                }
            }
        }

        // 自动刷新所需参数取自当前二维码；refreshAfter 缺省或非正时按 50 秒。
        val currentQr = qr
        // A null QR gives a blank token. The periodic loop below checks for a blank token and does
        // not start.
        val tokenKey = currentQr?.token.orEmpty()
        // A missing, zero or negative refreshAfter becomes 50. For example, a refreshAfter of 0
        // makes the loop wait 50 * 1000 = 50_000 ms between refreshes.
        val refreshAfterKey = currentQr?.refreshAfter?.takeIf { it > 0 } ?: 50
        // 0L stands for no known expiry. The expiry effect skips any value that is not positive.
        val expireAtKey = currentQr?.expireAt ?: 0L

        // 页面回到栈顶时如果二维码已过期（expireAt 为秒级时间戳），立即刷新一次。
        LaunchedEffect(currentScreenIsTop, expireAtKey) {
            // expireAt is in seconds and is scaled to milliseconds before the comparison. For
            // example, expireAt 100 becomes 100_000 ms and triggers a refresh once
            // currentTimeMillis() reaches 100_000.
            if (currentScreenIsTop && expireAtKey > 0L && expireAtKey * 1000L <= currentTimeMillis()) {
                model.refreshQrNow()
            }
        }

        // 这里用 token/refreshAfter 作为 key：发现 token 变了，就旧任务作废，新任务接上。
        LaunchedEffect(currentScreenIsTop, tokenKey, refreshAfterKey) {
            // Returning here leaves no loop running while the screen is covered or no token
            // exists. Returning to the top relaunches the effect with a fresh full delay.
            if (!currentScreenIsTop || tokenKey.isBlank()) return@LaunchedEffect
            while (true) {
                // delay is cancellable. When a refresh produces a new token or refreshAfter, the
                // key change cancels this loop mid-wait and starts a new one, so the interval is
                // measured from the newest QR.
                delay(refreshAfterKey * 1000L)
                model.refreshQrNow()
            }
        }

        Box(modifier = Modifier.fillMaxSize().background(GroupBuyColors.PageBg)) {
            Column(Modifier.fillMaxSize()) {
                GroupBuyTopBar(
                    title = "券码",
                    onBack = { navigator.pop() },
                    trailing = {
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .groupBuyClickable { if (!isRefreshing) scope.launch { model.refreshQrNow() } },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Iconsax.Outline.refresh,
                                contentDescription = "刷新二维码",
                                modifier = Modifier.size(20.dp),
                                tint = if (isRefreshing) GroupBuyColors.HintText else GroupBuyColors.SubText
                            )
                        }
                    }
                )

                when {
                    // The spinner only replaces content when no QR exists yet. During later
                    // reloads the previous QR stays on screen.
                    isLoading && qr == null -> GroupBuyLoading(Modifier.weight(1f))
                    // This check comes before the error and QR branches, so a voucher whose status
                    // groupBuyVoucherUsable rejects never shows its QR, even if one has loaded. A
                    // null voucher makes the expression null rather than true, so the branch is
                    // skipped.
                    voucher?.let { v -> !groupBuyVoucherUsable(v.status) } == true -> {
                        val v = voucher!!
                        // Known status codes get fixed messages. Any other code falls back to the
                        // server's statusText, and then to a generic message if that is blank.
                        val msg = when (v.status) {
                            30 -> "该券已使用，无法出示二维码"
                            40 -> "该券退款处理中，无法出示二维码"
                            50 -> "该券已退款，无法出示二维码"
                            60 -> "该券已过期，无法出示二维码"
                            70 -> "该券已冻结，无法出示二维码"
                            else -> v.statusText.ifBlank { "该券当前不可出示" }
                        }
                        GroupBuyEmptyView(msg, Modifier.weight(1f), Iconsax.Outline.barcode)
                    }
                    // An error is only shown when there is no QR to fall back on. The action
                    // reruns model.load.
                    errorMessage.isNotBlank() && qr == null -> GroupBuyEmptyView(errorMessage, Modifier.weight(1f), Iconsax.Outline.barcode, actionText = "重新加载", onAction = model::load)
                    // With no QR, no error and no loading flag, a spinner is still shown rather
                    // than an empty area.
                    qr == null -> GroupBuyLoading(Modifier.weight(1f))
                    else -> {
                        // qr is a delegated state property, so Kotlin cannot smart-cast it. Only
                        // the branches above handle a null QR, so it is non-null here.
                        val safeQr = qr!!
                        // 二维码未带券码时，回退到券详情里的券码。
                        val displayCode = safeQr.code.ifBlank { voucher?.code.orEmpty() }

                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 16.dp, vertical = 16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(260.dp)
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(Color.White)
                                    .border(1.dp, GroupBuyColors.Divider, RoundedCornerShape(16.dp))
                                    .padding(18.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // The QR image encodes the token, not displayCode. A refresh that
                                // changes the token redraws the image.
                                Image(
                                    painter = rememberQrCodePainter(safeQr.token),
                                    contentDescription = "券码二维码",
                                    modifier = Modifier.fillMaxSize()
                                )
                            }
                            Spacer(Modifier.height(10.dp))
                            QrExpireHint(safeQr.expireAt)

                            // title is preferred and dealTitle is the fallback. The condition
                            // below shows the text when either one is non-blank.
                            val displayTitle = voucher?.title.orEmpty().ifBlank { voucher?.dealTitle.orEmpty() }
                            if (!voucher?.dealTitle.isNullOrBlank() || !voucher?.title.isNullOrBlank()) {
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    displayTitle,
                                    color = GroupBuyColors.TitleText,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Medium,
                                    textAlign = TextAlign.Center,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            if (!voucher?.storeName.isNullOrBlank()) {
                                Spacer(Modifier.height(3.dp))
                                Text(
                                    voucher?.storeName.orEmpty(),
                                    color = GroupBuyColors.SubText,
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                            if (!voucher?.storeId.isNullOrBlank()) {
                                Spacer(Modifier.height(4.dp))
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier
                                        .groupBuyClickable { openGroupBuyMerchantService(navigator, scope, storeId = voucher?.storeId) }
                                        .padding(horizontal = 10.dp, vertical = 4.dp)
                                ) {
                                    Icon(Iconsax.Outline.messageText, null, modifier = Modifier.size(14.dp), tint = GroupBuyColors.Accent)
                                    Spacer(Modifier.width(4.dp))
                                    Text("联系商家", color = GroupBuyColors.Accent, fontSize = 12.sp)
                                }
                            }

                            Spacer(Modifier.height(14.dp))
                            VoucherCodeBlock(displayCode)
                            Spacer(Modifier.height(14.dp))
                            Text(
                                "二维码较暗时，请调高屏幕亮度后再让店员扫码",
                                color = GroupBuyColors.HintText,
                                fontSize = 11.sp,
                                textAlign = TextAlign.Center
                            )

                            // The rules card is only attempted once the voucher has loaded.
                            // VoucherRulesCard itself draws nothing when there are no rules.
                            voucher?.let { v ->
                                Spacer(Modifier.height(14.dp))
                                VoucherRulesCard(v)
                            }

                            Spacer(Modifier.height(18.dp))
                            // The button is disabled and relabelled while a refresh is in flight,
                            // so taps do not start overlapping refreshes.
                            GroupBuyTradeButton(
                                text = if (isRefreshing) "刷新中…" else "刷新二维码",
                                enabled = !isRefreshing,
                                onClick = { scope.launch { model.refreshQrNow() } }
                            )
                            Spacer(Modifier.height(20.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows a header row with a copyable tag, then the formatted code in a tappable row that copies
 * the raw code.
 */
@Composable
private fun VoucherCodeBlock(code: String) {
    GroupBuyTradeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Iconsax.Outline.barcode,
                null,
                Modifier.size(18.dp),
                tint = GroupBuyColors.subText,
            )
            Spacer(Modifier.width(8.dp))
            androidx.compose.material3.Text(
                "券码",
                color = GroupBuyColors.hintText,
                fontSize = 12.sp,
            )
            Spacer(Modifier.weight(1f))
            GroupBuyTag("可复制", Modifier, GroupBuyColors.accent, GroupBuyColors.accentSoft)
        }
        Spacer(Modifier.height(8.dp))
        // 点击整行复制券码
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .groupBuyClickable {
                    // A blank code makes the tap do nothing, with no copy and no toast. The
                    // clipboard gets the unformatted code, not the text passed to
                    // groupBuyGroupedCode.
                    if (code.isNotBlank()) {
                        PlatformClipboard.copy(code)
                        AppToast.show("券码已复制")
                    }
                }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            androidx.compose.material3.Text(
                text = groupBuyGroupedCode(code),
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
            Spacer(Modifier.width(8.dp))
            Icon(
                Iconsax.Outline.copy,
                contentDescription = "复制券码",
                modifier = Modifier.size(18.dp),
                tint = GroupBuyColors.accent,
            )
        }
    }
}

/**
 * Builds a list of rule lines from the voucher. The validity line comes first, then at most three
 * use-time rules and at most three purchase notices, so there are never more than seven lines.
 */
@Composable
private fun VoucherRulesCard(voucher: GroupBuyVoucher) {
    val rulesText = buildList {
        // A start date is only shown together with an end date. A start without an end adds no
        // validity line.
        if (voucher.validStart.isNotBlank() && voucher.validEnd.isNotBlank()) {
            add("有效期 ${voucher.validStart} 至 ${voucher.validEnd}")
        } else if (voucher.validEnd.isNotBlank()) {
            add("有效期至 ${voucher.validEnd}")
        }
        voucher.useTimeRules.take(3).forEach { add(it) }
        voucher.purchaseNotice.take(3).forEach { add(it) }
    }

    // Returning before GroupBuyTradeCard means a voucher with no rules leaves no empty card
    // behind.
    if (rulesText.isEmpty()) return

    GroupBuyTradeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Iconsax.Outline.infoCircle, null, Modifier.size(16.dp), tint = GroupBuyColors.subText)
            Spacer(Modifier.width(6.dp))
            androidx.compose.material3.Text(
                "使用规则",
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                color = GroupBuyColors.titleText,
            )
        }
        Spacer(Modifier.height(6.dp))
        rulesText.forEach { s ->
            androidx.compose.material3.Text(
                text = "· $s",
                modifier = Modifier.padding(vertical = 2.dp),
                color = GroupBuyColors.subText,
                fontSize = 11.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

/**
 * 二维码过期倒计时：基于 `expireAt`（UNIX 秒）每秒倒数剩余时间。
 */
@Composable
private fun QrExpireHint(expireAt: Long) {
    // A non-positive expireAt means no expiry is known, so no hint is drawn.
    if (expireAt <= 0) return
    val isTop = LocalIsTopScreen.current
    // Keyed on expireAt, so a refreshed QR with a new expiry recomputes both the milliseconds and
    // the remaining time.
    val expireAtMs = remember(expireAt) { expireAt * 1000L }
    // The initial value is computed right away, so the first frame shows the correct text even
    // while the screen is not on top and the timer is not running.
    var remainingMs by remember(expireAt) {
        mutableStateOf(expireAtMs - currentTimeMillis())
    }
    LaunchedEffect(expireAtMs, isTop) {
        // While the screen is covered, remainingMs keeps its last value. Coming back to the top
        // relaunches the loop, which recomputes it at once.
        if (!isTop) return@LaunchedEffect  // 非顶层页面时不计时
        while (true) {
            remainingMs = expireAtMs - currentTimeMillis()
            // The loop stops after expiry instead of ticking forever. For example, with 2_500 ms
            // left it shows 2_500, then 1_500, then 500, and on the fourth tick it reads about
            // -500 and breaks.
            if (remainingMs <= 0) break
            kotlinx.coroutines.delay(1_000)
        }
    }
    // The countdown text is shown while time remains. Once it reaches zero or below, the hint
    // switches to the expired message in the accent colour.
    val text = if (remainingMs > 0) {
        "二维码 ${groupBuyCountdownText(remainingMs)} 后自动刷新"
    } else "二维码已过期，请点击下方按钮刷新"
    androidx.compose.material3.Text(
        text = text,
        color = if (remainingMs > 0) GroupBuyColors.hintText else GroupBuyColors.accent,
        fontSize = 11.sp,
    )
}
