/*
 * Builds the VIP membership purchase page: a header with the member's status and growth bar, a row
 * of package cards, a benefits comparison and a bottom pay bar. Content keeps all page state in
 * remembered MutableState holders and passes those holders to loadVipRecharge, startPay and
 * finalizeSuccess, which write results back so the UI recomposes. A loadVersion counter drives
 * every reload: each increment reruns the load effect. startPay creates an order, runs the
 * external payment under a 60 s limit and confirms activation by comparing the membership expiry
 * with the value captured before paying. finalizeSuccess then refreshes membership, user, wallet
 * and packages before showing the success dialog.
 */
package com.telravo.app.features.profile.vip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.MineApi
import com.telravo.app.api.VipApi
import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.LocalUser
import com.telravo.app.api.model.PaymentChannelsConfig
import com.telravo.app.api.model.VipMe
import com.telravo.app.api.model.VipPackage
import com.telravo.app.api.model.VipPermissions
import com.telravo.app.api.model.WalletInfo
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.OnAppEvent
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.payment.enabledPayChannels
import com.telravo.app.core.teen.TeenModeBlockDialog
import com.telravo.app.core.teen.TeenModeGuard
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.profile.settings.formatYuanAmount
import com.telravo.app.features.profile.settings.regularBalanceYuan

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import coil3.compose.AsyncImage
import com.telravo.app.api.model.VipLevelInfo
import com.telravo.app.core.ui.VipNicknameText
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.github.rabehx.iconsax.outline.ArrowRight3
import kotlinx.coroutines.delay

/**
 * Voyager screen with no constructor state; everything it shows lives in remembered state inside
 * Content, so it is rebuilt each time Content enters composition.
 */
class VipRechargeScreen : Screen {

    /**
     * Declares the page's state, starts loading, derives the display values from the loaded or
     * cached data and lays out the page, the pay sheet, the agreement sheet and the dialogs.
     * Payment is started from the sheet through startPay, which receives the same state holders.
     */
    @Composable
    override fun Content() {
        val scope = rememberCoroutineScope()
        val packages = remember { mutableStateOf(emptyList<VipPackage>()) }
        val selectedPackageId = remember { mutableStateOf(null as String?) }
        val vipMe = remember { mutableStateOf(null as VipMe?) }
        val vipLoadFailed = remember { mutableStateOf(false) }
        val permissions = remember { mutableStateOf(null as VipPermissions?) }
        val payConfig = remember { mutableStateOf(PaymentChannelsConfig()) }
        val walletInfo = remember { mutableStateOf(WalletInfo()) }
        // Seeded from the cached local user so the header can show a name, avatar and VIP status
        // before any network reply; the load and finalizeSuccess replace it later.
        val user = remember { mutableStateOf(MineApi.getCachedLocalUser()) }
        // Reload counter used only as an effect key: any code that increments it makes the
        // LaunchedEffect below run loadVipRecharge again. Its value has no other meaning.
        val loadVersion = remember { mutableStateOf(0) }
        val loading = remember { mutableStateOf(false) }

        val showPaySheet = remember { mutableStateOf(false) }
        val showAgreement = remember { mutableStateOf(false) }
        // Set when the pay sheet asks to open the agreement; the agreement is shown only from the
        // pay sheet's dismiss callback, so the two sheets are not open at the same moment.
        val agreementPending = remember { mutableStateOf(false) }
        val isPaying = remember { mutableStateOf(false) }
        val successMessage = remember { mutableStateOf(null as String?) }
        val showTeenBlock = remember { mutableStateOf(false) }

        // Keyed on loadVersion, so the first composition and every later increment (app returning
        // to the foreground, retry taps, an unconfirmed payment) each start a new load; a change
        // of key cancels a load that is still running.
        LaunchedEffect(loadVersion.value) {
            loadVipRecharge(
                packages,
                vipMe,
                vipLoadFailed,
                permissions,
                payConfig,
                walletInfo,
                user,
                loading,
            )
        }

        OnAppEvent<AppEvent.AppForeground> {
            loadVersion.value++
        }

        // Runs again whenever the package list or the membership record changes, so the selection
        // is re-checked after each load or after finalizeSuccess replaces the list.
        LaunchedEffect(packages.value, vipMe.value) {
            ensureSelectedPackage(selectedPackageId, packages, vipMe)
        }

        // Null when nothing is selected or the selected id is no longer in the current list. A
        // null value disables the pay button, shows "—" as the price and keeps the pay sheet
        // hidden.
        val vp = packages.value.firstOrNull { it.id == selectedPackageId.value }
        val currentPermissions = permissions.value
        // Benefits are rebuilt only when the permissions object changes; while permissions are
        // null the result is null and BenefitsCard shows its retry text instead.
        val benefits = remember(currentPermissions) {
            currentPermissions?.let { buildVipBenefits(it) }
        }
        // Recomputed only when a new payment config object is stored, not on every recomposition.
        val channels = remember(payConfig.value) {
            enabledPayChannels(payConfig.value)
        }
        val regularBalance = regularBalanceYuan(
            walletInfo.value.walletAmount,
            walletInfo.value.platformBalance,
        )
        val me = vipMe.value
        val localUser = user.value
        // Prefers the server's membership record; only before that has loaded does it fall back to
        // the cached user, who counts as VIP when flagged VIP and not expired. With neither
        // available the value is false.
        val vip = me?.isVip ?: localUser?.let { it.isVip && !it.vipExpired } == true
        // Same order of preference as above, with 0 when neither source has a level.
        val vipLevel = me?.vipLevel ?: localUser?.vipLevel ?: 0L
        // True only for a user who is not currently VIP but has a VIP record from the server or is
        // marked expired locally. It selects the renewal subtitle and the header's expired badge.
        val z = !vip && (me?.vip != null || localUser?.vipExpired == true)
        val expireTime = me?.vip?.expireTime.orEmpty()
        // Cases are tried in order: an active VIP with an expiry shows the formatted date, an
        // active VIP without one shows a generic active text, an expired user gets the renewal
        // prompt and everyone else gets the join prompt.
        val subtitle = when {
            vip && expireTime.isNotBlank() -> "有效期至 ${vipExpireDate(expireTime)}"
            vip -> "会员生效中"
            z -> "VIP 已过期，续费享专属权益"
            else -> "还不是会员，开通享更多特权"
        }

        val vipLevelInfo = me?.vipLevelInfo

        Box(Modifier.fillMaxSize().background(PageBg)) {
            Column(Modifier.fillMaxSize()) {
                VipHeader(
                    user = localUser,
                    isVip = vip,
                    vipLevel = vipLevel,
                    expired = z,
                    statusText = subtitle,
                    vipLevelInfo = vipLevelInfo,
                ) { AppNavigator.pop() }
                // The scrollable middle takes the remaining height through weight(1f), which keeps
                // the header at the top and the pay bar at the bottom of the screen.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = 16.dp),
                ) {
                    if (!loading.value) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(180.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(color = vipPurple, strokeWidth = 2.dp)
                        }
                    } else {
                        SectionTitle("选择套餐")
                        // An empty list shows a retry card whose tap increments loadVersion and so
                        // reruns the load.
                        if (packages.value.isEmpty()) {
                            EmptyPackages { loadVersion.value++ }
                        } else {
                            LazyRow(
                                Modifier.fillMaxWidth(),
                                contentPadding = PaddingValues(horizontal = 16.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // Items are keyed by package id, so a card keeps its identity when
                                // the list is re-sorted or replaced; LazyRow rejects two packages
                                // with the same id.
                                val list = packages.value
                                items(
                                    list,
                                    key = { it.id },
                                ) { pkg ->
                                    PackageItem(
                                        vipPackage = pkg,
                                        selectedPackageId = selectedPackageId,
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(20.dp))
                        // The trailing text appears only while the membership status refresh has
                        // failed, and tapping it triggers a reload. finalizeSuccess clears the
                        // flag once getMe succeeds.
                        SectionTitle(
                            "VIP 专属权益",
                            trailing = {
                                if (vipLoadFailed.value) {
                                    Text(
                                        "会员状态刷新失败",
                                        color = SubColor,
                                        fontSize = 11.sp,
                                        modifier = Modifier.clickable(
                                            interactionSource = remember { MutableInteractionSource() },
                                            indication = null,
                                        ) { loadVersion.value++ },
                                    )
                                }
                            },
                        )
                        BenefitsCard(benefits) { loadVersion.value++ }
                    }
                }
                // Price comes from the selected package and is formatted in yuan; with no
                // selection the bar shows a dash.
                val priceText = vp?.let { "¥${formatYuanAmount(it.price)}" } ?: "—"
                // Disabled while a payment is running, which together with the isPaying check in
                // startPay keeps repeated taps from opening a second order.
                val payEnabled = vp != null && !isPaying.value
                // Remembered per selected package so the lambda captures the current vp. Teen mode
                // is checked first and blocks the sheet; with no package nothing happens. The
                // trailing Unit makes the lambda return Unit, whatever the when expression yields.
                val onPay = remember(vp) {
                    {
                        when {
                            TeenModeGuard.isEnabled() -> showTeenBlock.value = true
                            vp != null -> showPaySheet.value = true
                        }
                        Unit
                    }
                }
                BottomPayBar(priceText, payEnabled, isPaying.value, onPay)
            }

            // Requires a selected package as well, so the sheet closes by itself if the selection
            // becomes null while it is open.
            if (showPaySheet.value && vp != null) {
                VipPaySheet(
                    packageInfo = vp,
                    balanceYuan = regularBalance,
                    channels = channels,
                    onDismiss = {
                        showPaySheet.value = false
                        if (agreementPending.value) {
                            agreementPending.value = false
                            showAgreement.value = true
                        }
                    },
                    onOpenAgreement = { agreementPending.value = true },
                    onPay = { method ->
                        startPay(
                            vp,
                            scope,
                            isPaying,
                            showTeenBlock,
                            vipMe,
                            vipLoadFailed,
                            user,
                            walletInfo,
                            packages,
                            successMessage,
                            loadVersion,
                            method,
                        )
                    },
                )
            }
            // When the agreement is closed, the pay sheet reopens only if a package is still
            // selected.
            if (showAgreement.value) {
                VipAgreementSheet {
                    showAgreement.value = false
                    showPaySheet.value = vp != null
                }
            }
            // A non-null message both shows the dialog and carries its text; either button clears
            // it, which hides the dialog.
            successMessage.value?.let { msg ->
                IosConfirmDialog(
                    "开通成功",
                    msg,
                    "完成",
                    null,
                    vipPink,
                    onDismiss = { successMessage.value = null },
                    onConfirm = { successMessage.value = null },
                )
            }
            if (showTeenBlock.value) {
                TeenModeBlockDialog(
                    onDismiss = { showTeenBlock.value = false },
                    action = "购买会员",
                )
            }
        }
    }

    /**
     * Refreshes the page after a confirmed payment. Membership, user info, wallet and packages are
     * fetched one after another; each call that fails keeps the old state for that part, while
     * cancellation is rethrown so a cancelled coroutine stops here. It ends by setting the success
     * message.
     */
    private suspend fun finalizeSuccess(
        vipMe: MutableState<VipMe?>,
        vipLoadFailed: MutableState<Boolean>,
        user: MutableState<LocalUser?>,
        walletInfo: MutableState<WalletInfo>,
        packages: MutableState<List<VipPackage>>,
        successMessage: MutableState<String?>,
        expireTime: String?,
    ) {
        // Expiry reported by the order or poll, kept apart from the freshly fetched record so the
        // message can prefer it.
        val payExpire = expireTime
        val me = try {
            VipApi.getMe()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (me != null) {
            vipMe.value = me
            // The failure flag is cleared only when getMe actually returned, so the "refresh
            // failed" hint stays if this call fails again.
            vipLoadFailed.value = false
        }
        val info = try {
            MineApi.getInfo()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        info?.let { user.value = it }
        val wallet = try {
            WalletApi.getInfo(false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        wallet?.let { walletInfo.value = it }
        val list = try {
            VipApi.getPackages()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // An empty or failed package reply is ignored so the cards do not vanish after paying. A
        // new list is sorted by duration, e.g. packages of 90, 30 and 365 days show as 30, 90,
        // 365.
        list
            ?.takeIf { it.isNotEmpty() }
            ?.let { packages.value = it.sortedBy { pkg -> pkg.durationDay } }

        // Uses the given expiry unless it is null or blank, then the fetched record's. If both are
        // missing the message says only that the benefits are active.
        val finalExpire = payExpire?.takeIf { it.isNotBlank() } ?: me?.vip?.expireTime
        successMessage.value = if (!finalExpire.isNullOrBlank()) {
            "VIP 有效期至 ${vipExpireDate(finalExpire)}"
        } else {
            "会员权益已生效"
        }
    }

    /**
     * Starts a purchase for the package chosen in the pay sheet with the given pay method. It
     * returns at once when a payment is already running, when teen mode blocks buying, or when the
     * package id is not a number; otherwise all work runs in the screen's coroutine scope.
     */
    private fun startPay(
        vp: VipPackage,
        scope: kotlinx.coroutines.CoroutineScope,
        isPaying: MutableState<Boolean>,
        showTeenBlock: MutableState<Boolean>,
        vipMe: MutableState<VipMe?>,
        vipLoadFailed: MutableState<Boolean>,
        user: MutableState<LocalUser?>,
        walletInfo: MutableState<WalletInfo>,
        packages: MutableState<List<VipPackage>>,
        successMessage: MutableState<String?>,
        loadVersion: MutableState<Int>,
        payMethod: String,
    ) {
        if (isPaying.value) return
        if (TeenModeGuard.isEnabled()) {
            showTeenBlock.value = true
            return
        }
        // The order API takes a numeric id, e.g. "12" becomes 12L; a non-numeric id stops here
        // with a toast and no order is created.
        val packageId = vp.id.toLongOrNull()
        if (packageId == null) {
            AppToast.show("套餐信息异常，请刷新后重试")
            return
        }
        scope.launch {
            // Set inside the coroutine and reset in the outer finally, so every exit path (early
            // return, error, cancellation) re-enables the pay button.
            isPaying.value = true
            try {
                // A failed order request becomes null and ends the coroutine without a toast; only
                // cancellation propagates.
                val resp = try {
                    VipApi.createOrder(packageId, payMethod)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                } ?: return@launch
                // Captured before paying so later checks can tell a fresh activation or renewal
                // from the state the user already had.
                val expireBaseline = vipMe.value?.vip?.expireTime
                // An order already marked paid skips the external payment step and goes straight
                // to the refresh.
                if (resp.isPaid) {
                    finalizeSuccess(
                        vipMe, vipLoadFailed, user, walletInfo, packages, successMessage,
                        resp.expireTime,
                    )
                    return@launch
                }
                if (resp.payPayload.isBlank()) {
                    AppToast.show("下单失败，请重试")
                    return@launch
                }
                // Marks a payment as pending in settings while the external step runs; the finally
                // removes the mark whether that step returns, times out or is cancelled.
                com.telravo.app.core.storage.SettingsManager.put("vip_recharge_pay_pending", true)
                val outcome = try {
                    // Caps the external payment step at 60 000 ms; when the limit passes the call
                    // yields null instead of throwing.
                    withTimeoutOrNull(60_000) {
                        startPayOutcome(payMethod, resp)
                    }
                } finally {
                    com.telravo.app.core.storage.SettingsManager.remove("vip_recharge_pay_pending")
                }
                // On a null outcome, one status check decides the result: activated means success,
                // otherwise a timeout toast. The fetched record is stored even when it shows no
                // activation.
                if (outcome == null) {
                    val me = try {
                        VipApi.getMe()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    if (me != null) vipMe.value = me
                    if (activated(me, expireBaseline)) {
                        finalizeSuccess(
                            vipMe, vipLoadFailed, user, walletInfo, packages, successMessage,
                            me?.vip?.expireTime,
                        )
                    } else {
                        AppToast.show("支付超时，请重试")
                    }
                    return@launch
                }
                // Success from the payment step is not trusted alone: the membership status is
                // polled until it differs from the baseline. If polling gives up, a reload is
                // triggered and the user is told the payment was accepted.
                when (outcome) {
                    is com.telravo.app.core.payment.PayOutcome.Success -> {
                        // 轮询会员状态，确认已开通
                        val me = pollVipActivated(expireBaseline)
                        if (me != null) {
                            vipMe.value = me
                            finalizeSuccess(
                                vipMe, vipLoadFailed, user, walletInfo, packages, successMessage,
                                me.vip?.expireTime,
                            )
                        } else {
                            loadVersion.value++
                            AppToast.show("支付已受理，如未到账请稍后在充值记录查看")
                        }
                    }

                    is com.telravo.app.core.payment.PayOutcome.Failed -> {
                        // Failure reasons are told apart by the text they contain: a cancel reason
                        // gives a short toast, a still-confirming or processing reason starts the
                        // same polling as Success, and any other reason is shown to the user as
                        // is.
                        val reason = outcome.reason
                        if (reason.contains("取消")) {
                            AppToast.show("已取消支付")
                            return@launch
                        }
                        if (reason.contains("确认中") || reason.contains("处理中")) {
                            val me = pollVipActivated(expireBaseline)
                            if (me != null) {
                                vipMe.value = me
                                finalizeSuccess(
                                    vipMe, vipLoadFailed, user, walletInfo, packages, successMessage,
                                    me.vip?.expireTime,
                                )
                            } else {
                                AppToast.show("支付结果确认中，请稍后刷新")
                            }
                            return@launch
                        }
                        AppToast.show(reason)
                    }
                }
            } finally {
                isPaying.value = false
            }
        }
    }
}

private const val BALANCE_METHOD = "balance"

// 页面浅灰背景
internal val PageBg = Color(0xFFF9FAFB)

// 会员主题色：紫 → 粉
private val vipPurple = Color(0xFF8B5CF6)
private val vipPink = Color(0xFFEC4899)
private val vipGradient = Brush.horizontalGradient(listOf(vipPurple, vipPink))

private val CardBorder = Color(0xFFF3F4F6)

private val TitleColor = Color(0xFF111827)

internal val SubColor = Color(0xFF9CA3AF)

/**
 * Gradient header with a back icon, the avatar, the VIP-styled nickname, the status text, an
 * expired badge and, for members with level data, a growth bar. It reads only its parameters and
 * holds no state.
 */
@Composable
internal fun VipHeader(
    user: LocalUser?,
    isVip: Boolean,
    vipLevel: Long,
    expired: Boolean,
    statusText: String,
    vipLevelInfo: VipLevelInfo?,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp))
            .background(Brush.linearGradient(listOf(vipPurple, vipPink)))
            .statusBarsPadding()
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp, bottom = 20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Iconsax.Outline.ArrowLeft,
                contentDescription = "返回",
                modifier = Modifier
                    .size(24.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onBack,
                    ),
                tint = Color.White,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = "会员中心",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(18.dp))

        // 用户信息：头像 + VIP 昵称 + 状态文案 + 过期标记
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Empty strings are passed when there is no user, so VipAvatar falls back to its
            // placeholder letter.
            VipAvatar(user?.portrait.orEmpty(), user?.nickname.orEmpty())
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                VipNicknameText(
                    user?.nickname.orEmpty().ifBlank { "荟音用户" },
                    isVip = isVip,
                    vipLevel = vipLevel,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color.White,
                    maxLines = 1,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = statusText,
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 12.sp,
                )
            }
            if (expired) {
                Text(
                    text = "已过期",
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.White.copy(alpha = 0.2f))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = Color.White,
                    fontSize = 11.sp,
                )
            }
        }

        // VIP 成长值进度条：仅 VIP 且等级信息可用时展示
        if (isVip && vipLevelInfo != null) {
            // Level is clamped to 0..12 for both the label and the max check, so a reported 15
            // shows as "VIP12" and counts as max.
            val level = vipLevelInfo.level.coerceIn(0L, 12L)
            val isMaxLevel = vipLevelInfo.isMax || level >= 12L
            // Fill fraction: full at max level, otherwise the server's progress when positive
            // (clamped to 0..1), otherwise currentExp / nextLevelExp, e.g. 300 / 1000 fills 0.3 of
            // the bar; with no usable data the bar is empty.
            val fraction = when {
                isMaxLevel -> 1f
                vipLevelInfo.progress > 0 -> vipLevelInfo.progress.coerceIn(0.0, 1.0).toFloat()
                vipLevelInfo.nextLevelExp > 0 ->
                    (vipLevelInfo.currentExp.toDouble() / vipLevelInfo.nextLevelExp)
                        .coerceIn(0.0, 1.0).toFloat()
                else -> 0f
            }
            // The bar is drawn only at max level or when a next-level target exists, so a positive
            // progress with a zero target and no max flag shows no bar.
            if (isMaxLevel || vipLevelInfo.nextLevelExp > 0) {
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "VIP$level",
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(Color.White.copy(alpha = 0.25f)),
                    ) {
                        // The white fill is a child of the translucent track, sized by
                        // fillMaxWidth(fraction), so 0 shows only the track and 1 covers it.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(fraction)
                                .height(6.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(Color.White),
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = if (isMaxLevel) "已满级"
                        else "${vipLevelInfo.currentExp}/${vipLevelInfo.nextLevelExp}",
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 10.sp,
                    )
                }
            }
        }
    }
}

/**
 * Circular 56 dp avatar with a translucent white ring. A non-blank portrait is loaded as an image
 * cropped to the circle; otherwise the first character of the nickname, or a fixed fallback
 * character when the nickname is empty, is drawn on a tinted circle.
 */
@Composable
private fun VipAvatar(portrait: String, nickname: String) {
    val mod = Modifier
        .size(56.dp)
        .clip(CircleShape)
        .border(2.dp, Color.White.copy(alpha = 0.65f), CircleShape)
    if (!portrait.isBlank()) {
        AsyncImage(
            model = portrait,
            contentDescription = nickname.ifBlank { "头像" },
            modifier = mod,
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            modifier = mod.background(Color.White.copy(alpha = 0.25f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = nickname.firstOrNull()?.toString() ?: "荟",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

// ============ 套餐卡 ============

@Composable
internal fun VipPackageCard(
    pkg: VipPackage,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Selected cards get a pink tint, a thicker pink border and a pink price; unselected cards use
    // a white background and the light card border. The click only reports to the caller, and the
    // selection itself comes from the selected flag.
    Box(
        modifier = Modifier
            .width(112.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) Color(0xFFFDF2F8) else Color.White)
            .border(
                width = if (selected) 1.5.dp else 1.dp,
                color = if (selected) vipPink else CardBorder,
                shape = RoundedCornerShape(16.dp),
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 8.dp, vertical = 16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = pkg.name,
                color = TitleColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "¥" + formatYuanAmount(pkg.price),
                color = if (selected) vipPink else TitleColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "${pkg.durationDay} 天",
                color = SubColor,
                fontSize = 11.sp,
            )
            // The growth-value line is shown only for a positive reward, so a reward of 0 leaves
            // the card one line shorter.
            if (pkg.vipExpReward > 0) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "赠 ${pkg.vipExpReward} 成长值",
                    color = vipPurple,
                    fontSize = 10.sp,
                )
            }
        }
        // 90 天及以上标记「推荐」角标
        if (pkg.durationDay >= 90) {
            // Drawn in the card's top-end corner for packages of 90 days or more: a 90-day package
            // gets the badge and a 30-day one does not. Its top-end radius of 15 dp sits just
            // inside the card's 16 dp corner.
            Text(
                text = "推荐",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .clip(RoundedCornerShape(topEnd = 15.dp, bottomStart = 10.dp))
                    .background(vipPink)
                    .padding(horizontal = 7.dp, vertical = 3.dp),
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Placeholder card shown when the package list is empty; tapping the retry text calls onRetry,
 * which the screen uses to increment loadVersion.
 */
@Composable
internal fun EmptyPackages(onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = "暂无可购买套餐", color = SubColor, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        Text(
            text = "点击重试",
            color = vipPurple,
            fontSize = 13.sp,
            modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onRetry,
            ),
        )
    }
}

// ============ 权益对比 ============

@Composable
internal fun SectionTitle(title: String, trailing: (@Composable () -> Unit)? = null) {
    // Section heading row; the title takes the free width through weight(1f), and the optional
    // trailing content sits at the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = TitleColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        trailing?.invoke()
    }
}

/**
 * Comparison table of normal-user against VIP values. A null benefits object stands for failed or
 * missing permissions and shows a tap-to-retry text instead of the table.
 */
@Composable
internal fun BenefitsCard(benefits: VipBenefits?, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(14.dp),
    ) {
        if (benefits == null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(90.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "权益信息加载失败，点击重试",
                    color = vipPurple,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onRetry,
                    ),
                )
            }
        } else {
            // 会员限制未开启时的提示
            if (benefits.limitsDisabled) {
                Text(
                    text = "会员限制功能当前未开启，以下权益对所有用户均可用",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(vipPurple.copy(alpha = 0.08f))
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    color = vipPurple,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
                Spacer(Modifier.height(10.dp))
            }
            // 列标题：普通用户 / VIP 会员
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 86 dp spacer matches the 86 dp title column of each row, so the two header
                // labels sit above the value columns.
                Spacer(Modifier.width(86.dp))
                Text(
                    text = "普通用户",
                    modifier = Modifier.weight(1f),
                    color = SubColor,
                    fontSize = 11.sp,
                    textAlign = TextAlign.End,
                )
                // The 20 dp gap equals the arrow icon's 12 dp plus its 4 dp padding on each side,
                // which lines the VIP header up with the VIP values below.
                Spacer(Modifier.width(20.dp))
                Text(
                    text = "VIP 会员",
                    modifier = Modifier.weight(1f),
                    color = vipPink,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.End,
                )
            }
            Spacer(Modifier.height(6.dp))
            // One row per benefit in the order given: a fixed-width title, the normal value, an
            // arrow and the VIP value, both values right-aligned in equal-weight columns.
            benefits.rows.forEach { row ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = row.title,
                        modifier = Modifier.width(86.dp),
                        color = BodyColor,
                        fontSize = 12.sp,
                    )
                    Text(
                        text = row.normalText,
                        modifier = Modifier.weight(1f),
                        color = SubColor,
                        fontSize = 11.sp,
                        textAlign = TextAlign.End,
                    )
                    Icon(
                        imageVector = Iconsax.Outline.ArrowRight3,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(horizontal = 4.dp)
                            .size(12.dp),
                        tint = SubColor,
                    )
                    Text(
                        text = row.vipText,
                        modifier = Modifier.weight(1f),
                        color = TitleColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.End,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = "会员权益以实际生效权限为准",
                color = SubColor,
                fontSize = 10.sp,
            )
        }
    }
}

// ============ 底部支付栏 ============

@Composable
internal fun BottomPayBar(
    priceText: String,
    enabled: Boolean,
    isPaying: Boolean,
    onClick: () -> Unit,
) {
    // Fixed bottom bar with the payable amount and the purchase button. A disabled button draws a
    // flat grey brush (a gradient of one color repeated) and ignores clicks; while paying it shows
    // a spinner and a processing label in place of the button text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "应付金额", color = SubColor, fontSize = 11.sp)
                Spacer(Modifier.height(2.dp))
                Text(
                    text = priceText,
                    color = vipPink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Box(
                modifier = Modifier
                    .width(150.dp)
                    .height(46.dp)
                    .clip(RoundedCornerShape(23.dp))
                    .background(
                        if (enabled) vipGradient
                        else Brush.horizontalGradient(listOf(Color(0xFFE5E7EB), Color(0xFFE5E7EB))),
                    )
                    .clickable(enabled = enabled, onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                if (isPaying) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "处理中…",
                            color = Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                } else {
                    Text(
                        text = "立即开通",
                        color = if (enabled) Color.White else SubColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = "安全支付 · 会员权益即时到账",
            color = SubColor,
            fontSize = 10.sp,
        )
    }
}

/**
 * Runs block and returns its value, or null on any Exception except CancellationException, which
 * is rethrown so cancelling the caller's coroutine still works.
 */
private inline fun <T> safely(block: () -> T): T? = try { block() } catch (e: Exception) {
    if (e is CancellationException) throw e
    null
}

// 轮询会员状态，直到开通生效或次数用尽
private suspend fun pollVipActivated(oldExpire: String?, attempts: Int = 6, intervalMs: Long = 2000): VipMe? {
    // Waits before each check, so with the defaults the first check comes after 2 s and at most
    // six checks span about 12 s plus request time. It returns the first record that counts as
    // activated, or null when all attempts fail or show no change.
    repeat(attempts) {
        delay(intervalMs)
        val m = safely { VipApi.getMe() }
        if (m != null && activated(m, oldExpire)) return m
    }
    return null
}

// 已是 VIP，且到期时间与开通前不同（开通前无到期时间时只看 VIP 状态）
internal fun activated(me: VipMe?, oldExpire: String?): Boolean {
    // A missing or non-VIP record is never activated. With a non-blank baseline, an unchanged
    // expiry means the purchase has not been applied yet: baseline "X" and current "X" gives
    // false, current "Y" gives true. With a blank or null baseline any VIP record counts, and a
    // null vip block also differs from a non-blank baseline.
    if (me == null || !me.isVip) return false
    if (!oldExpire.isNullOrBlank() && me.vip?.expireTime == oldExpire) return false
    return true
}

/** 套餐卡片：点击选中该套餐 */
@Composable
private fun PackageItem(vipPackage: VipPackage, selectedPackageId: MutableState<String?>) {
    // The card is selected when its id equals the shared selected id; tapping writes this
    // package's id into that state, which recomposes every card and updates the price and the pay
    // target.
    VipPackageCard(
        pkg = vipPackage,
        selected = vipPackage.id == selectedPackageId.value,
        onClick = { selectedPackageId.value = vipPackage.id },
    )
}
