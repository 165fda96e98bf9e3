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

/**
 * Screen for choosing and buying a VIP package. Every reload goes through incrementing
 * loadVersion, which re-runs the load effect.
 */
class VipRechargeScreen : Screen {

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
        val user = remember { mutableStateOf(MineApi.getCachedLocalUser()) }
        // Bumped by app foreground, the retry actions and an unconfirmed payment. Each increment
        // restarts the effect keyed on it.
        val loadVersion = remember { mutableStateOf(0) }
        val loading = remember { mutableStateOf(false) }

        val showPaySheet = remember { mutableStateOf(false) }
        val showAgreement = remember { mutableStateOf(false) }
        val agreementPending = remember { mutableStateOf(false) }
        val isPaying = remember { mutableStateOf(false) }
        val successMessage = remember { mutableStateOf(null as String?) }
        val showTeenBlock = remember { mutableStateOf(false) }

        // Keyed on loadVersion, so a new increment cancels a load still in flight and starts a
        // fresh one.
        LaunchedEffect(loadVersion.value) {
            loadPageData(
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

        // Re-runs whenever the package list or VipMe changes, so the default selection follows
        // freshly loaded data.
        LaunchedEffect(packages.value, vipMe.value) {
            selectDefaultPackage(selectedPackageId, packages, vipMe)
        }

        // Null when nothing is selected or the selected id is absent from the current list. That
        // disables paying and hides the pay sheet.
        val vp = packages.value.firstOrNull { it.id == selectedPackageId.value }
        val currentPermissions = permissions.value
        val benefits = remember(currentPermissions) {
            currentPermissions?.let { buildVipBenefits(it) }
        }
        val channels = remember(payConfig.value) {
            enabledPayChannels(payConfig.value)
        }
        val regularBalance = regularBalanceYuan(
            walletInfo.value.walletAmount,
            walletInfo.value.platformBalance,
        )
        val me = vipMe.value
        val localUser = user.value
        // The elvis chain is compared with true as a whole. Server VipMe wins when present; the
        // cached user counts only if isVip and not vipExpired; with neither, the result is false.
        val vip = me?.isVip() ?: localUser?.let { it.isVip && !it.vipExpired } == true
        val vipLevel = me?.vipLevel ?: localUser?.vipLevel ?: 0L
        // z means not VIP now but there is an earlier VIP record or a local expired flag. It picks
        // the renewal subtitle and header state.
        val z = !vip && (me?.vip != null || localUser?.vipExpired == true)
        val expireTime = me?.vip?.expireTime.orEmpty()
        // Order matters: an active member with a known expiry shows the date, other active members
        // get the generic text, then expired, then never a member.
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
                    vip = vip,
                    vipLevel = vipLevel,
                    vipExpired = z,
                    subtitle = subtitle,
                    vipLevelInfo = vipLevelInfo,
                ) { AppNavigator.pop() }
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
                        if (packages.value.isEmpty()) {
                            EmptyPackages { loadVersion.value++ }
                        } else {
                            LazyRow(
                                Modifier.fillMaxWidth(),
                                contentPadding = PaddingValues(horizontal = 16.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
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
                        SectionTitle(
                            "VIP 专属权益",
                            right = {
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
                // "—" while no package is selected.
                val priceText = vp?.let { "¥${formatYuanAmount(it.price)}" } ?: "—"
                val payEnabled = vp != null && !isPaying.value
                // Remembered per vp so the lambda sees the current package. Teen mode is checked
                // first, so a blocked user never reaches the pay sheet.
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

            // The sheet also needs a selected package; if a reload drops the selection, the sheet
            // disappears.
            if (showPaySheet.value && vp != null) {
                VipPaySheet(
                    vipPackage = vp,
                    balance = regularBalance,
                    channels = channels,
                    onDismiss = {
                        showPaySheet.value = false
                        if (agreementPending.value) {
                            // Opening the agreement only marks it pending. It is shown after the
                            // pay sheet closes, so the two sheets are never stacked.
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
            if (showAgreement.value) {
                VipAgreementSheet {
                    showAgreement.value = false
                    // Returns to the pay sheet only if a package is still selected.
                    showPaySheet.value = vp != null
                }
            }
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
                    featureName = "购买会员",
                )
            }
        }
    }

    /**
     * Refreshes VIP state, user info, wallet and packages independently. A failed call keeps the
     * old value, and cancellation is rethrown so the coroutine still stops. The success message is
     * always set.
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
        val payExpire = expireTime
        val me = try {
            VipApi.getMe()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // vipLoadFailed is cleared only by a successful fetch.
        if (me != null) {
            vipMe.value = me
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
        // An empty or failed list is ignored so the page does not fall back to the empty-packages
        // state after buying. Packages are shown shortest duration first.
        list
            ?.takeIf { it.isNotEmpty() }
            ?.let { packages.value = it.sortedBy { pkg -> pkg.durationDay } }

        // The expiry from the payment response wins. A blank one falls back to the freshly fetched
        // VipMe.
        val finalExpire = payExpire?.takeIf { it.isNotBlank() } ?: me?.vip?.expireTime
        successMessage.value = if (!finalExpire.isNullOrBlank()) {
            "VIP 有效期至 ${vipExpireDate(finalExpire)}"
        } else {
            "会员权益已生效"
        }
    }

    /**
     * Flow: create order; finish at once if already paid; otherwise wait up to 60 s for the pay
     * result, then confirm activation before showing success.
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
        // Ignores the call while a payment is running.
        if (isPaying.value) return
        // Checked again here because teen mode may have been switched on while the sheet was open.
        if (TeenModeGuard.isEnabled()) {
            showTeenBlock.value = true
            return
        }
        // Package ids are numeric strings, e.g. "12" becomes 12. A non-numeric id stops with a
        // toast.
        val packageId = vp.id.toLongOrNull()
        if (packageId == null) {
            AppToast.show("套餐信息异常，请刷新后重试")
            return
        }
        scope.launch {
            isPaying.value = true
            try {
                // A failed order creation ends without a toast; the outer finally still clears
                // isPaying.
                val resp = try {
                    VipApi.createOrder(packageId, payMethod)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                } ?: return@launch
                // Expiry before this payment, used by activated and pollVipActivated to tell a new
                // activation from the existing membership.
                val expireBaseline = vipMe.value?.vip?.expireTime
                // An order already paid on creation skips the payment step entirely.
                if (resp.isPaid()) {
                    finalizeSuccess(
                        vipMe, vipLoadFailed, user, walletInfo, packages, successMessage,
                        resp.expireTime,
                    )
                    return@launch
                }
                // A blank payload leaves nothing to hand to the payment channel.
                if (resp.payPayload.isBlank()) {
                    AppToast.show("下单失败，请重试")
                    return@launch
                }
                // The flag exists only while waiting for the result. The finally removes it on
                // result, timeout, exception or cancellation.
                com.telravo.app.core.storage.SettingsManager.put("vip_recharge_pay_pending", true)
                val outcome = try {
                    // 60_000 ms is 60 s. Timeout yields null and is handled separately.
                    withTimeoutOrNull(60_000) {
                        queryPayOutcome(payMethod, resp)
                    }
                } finally {
                    com.telravo.app.core.storage.SettingsManager.remove("vip_recharge_pay_pending")
                }
                // On timeout, one direct membership check decides between success and a timeout
                // toast.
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
                when (outcome) {
                    is com.telravo.app.core.payment.PayOutcome.Success -> {
                        // 轮询会员状态，确认已开通
                        val me = pollVipActivated(expireBaseline)
                        // Null means activation was not confirmed. The page reloads and the user
                        // is told the payment may still arrive.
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
                        val reason = outcome.reason
                        // Classified by substrings of the reason text. Cancellation is checked
                        // before the pending texts, and any other reason is shown as is.
                        if (reason.contains("取消")) {
                            AppToast.show("已取消支付")
                            return@launch
                        }
                        // Pending results poll for activation like a success, but an unconfirmed
                        // result only shows a toast, without reloading.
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
                // Runs on every exit path, including the early returns and cancellation, so the
                // pay button is re-enabled.
                isPaying.value = false
            }
        }
    }
}
