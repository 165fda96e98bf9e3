/*
 * Shows the group-expansion page, where the group owner picks a higher member-cap tier and pays
 * for it. A keyed effect loads the group, the tiers, the payment channels and the wallet, and it
 * reruns each time reloadKey changes. The screen keeps only tiers above the current cap and tracks
 * which one is selected. Paying goes through a sheet into runPayment, which is handed callbacks
 * for the busy flag, polling, finalizing and reloading. On success the data is fetched again and a
 * dialog shows the new cap.
 */
package com.telravo.app.features.group.expansion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.GroupApi
import com.telravo.app.api.GroupExpansionApi
import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.ChatGroup
import com.telravo.app.api.model.GroupExpansionPackage
import com.telravo.app.api.model.PaymentChannelsConfig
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
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 群扩容页面：群主选择扩容档位并付款。
 */
class GroupExpansionScreen(
    private val groupId: String,
    private val conversationID: String = "",
) : Screen {

    @Composable
    override fun Content() {
        // Coroutines launched here are tied to this composition, so a payment still running is
        // cancelled when the screen leaves composition.
        val scope = rememberCoroutineScope()
        var group by remember { mutableStateOf<ChatGroup?>(null) }
        var loadFailed by remember { mutableStateOf(false) }
        var packages by remember { mutableStateOf<List<GroupExpansionPackage>>(emptyList()) }
        var selectedId by remember { mutableStateOf<Long?>(null) }
        var payChannels by remember { mutableStateOf(PaymentChannelsConfig()) }
        var walletInfo by remember { mutableStateOf(WalletInfo()) }
        // Bumping this counter restarts the loading effect below. The retry and refresh buttons,
        // the foreground event and runPayment's onReload callback all use it.
        var reloadKey by remember { mutableStateOf(0) }
        // Once set to true, this is never reset. Later reloads keep the current content on screen
        // instead of going back to the spinner.
        var firstLoadDone by remember { mutableStateOf(false) }
        var showPaySheet by remember { mutableStateOf(false) }
        var payInProgress by remember { mutableStateOf(false) }
        // 扩容成功后的新人数上限：非 null 表示扩容成功弹窗已显示。
        var expansionSuccessMax by remember { mutableStateOf<Int?>(null) }
        var showTeenBlock by remember { mutableStateOf(false) }

        // Keyed on reloadKey, so each increment cancels any load still in progress and starts a
        // fresh one.
        LaunchedEffect(reloadKey) {
            // coroutineScope does not return until every child coroutine started inside it has
            // finished. That keeps firstLoadDone false until all of loadAll's work is done.
            coroutineScope {
                loadAll(groupId, { group = it }, { loadFailed = it }, { packages = it }, { payChannels = it }, { walletInfo = it })
            }
            // 首轮加载结束后才显示内容，加载期间保持 loading。
            firstLoadDone = true
        }
        // Each return to the foreground refetches everything, so the cap, the tiers and the
        // balance stay current after the user has been away.
        OnAppEvent<AppEvent.AppForeground> { reloadKey++ }

        // Falls back to 200 when the group isn't loaded yet or reports a cap of zero or less. For
        // example, maxMembers 0 gives 200 and maxMembers 500 gives 500.
        val currentMax = group?.maxMembers?.takeIf { it > 0 }?.toInt() ?: 200
        // For example, with a cap of 200 and tiers for 200, 1000 and 500, the list becomes 500
        // then 1000, so the first entry is always the smallest upgrade.
        val availablePackages = packages.filter { it.maxMembers > currentMax }.sortedBy { it.maxMembers }
        // 档位列表变化时校正选中项。
        LaunchedEffect(availablePackages, currentMax) {
            // Runs again whenever the filtered list or the cap changes, such as after a successful
            // expansion raises the cap.
            selectedId = pickDefaultPackage(availablePackages, selectedId)?.id
        }
        // A missing or non-numeric member count shows as 0.
        val memberSize = group?.memberSize?.toIntOrNull() ?: 0
        // Only the exact value "master" counts as owner. A null group counts as not owner.
        val isOwner = group?.memberType == "master"
        // If selectedId matches nothing, the first tier is used. So currentPackage is non-null
        // whenever availablePackages is non-empty.
        val currentPackage = availablePackages.firstOrNull { it.id == selectedId } ?: availablePackages.firstOrNull()
        // The enabled channels are recomputed only when the channel config itself changes.
        val showChannels = remember(payChannels) { enabledPayChannels(payChannels) }
        val balance = regularBalanceYuan(walletInfo.walletAmount, walletInfo.platformBalance)

        // 扩容成功后刷新群信息、档位与钱包，并弹出成功提示。
        suspend fun finalizeSuccess(newMax: Int?) {
            val latestGroup = try {
                GroupApi.getInfo(groupId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // A result with a blank group name is ignored and the previous group is kept.
            latestGroup?.takeIf { it.groupName.isNotBlank() }?.let { group = it }
            val latestPackages = try {
                GroupExpansionApi.getPackages(groupId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (latestPackages != null) {
                packages = latestPackages
            }
            val latestWallet = try {
                WalletApi.getInfo(false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (latestWallet != null) {
                walletInfo = latestWallet
            }
            // Uses newMax if it is positive, then the refreshed group's cap, then currentMax. For
            // example, newMax null with a refreshed cap of 500 shows 500.
            expansionSuccessMax = newMax?.takeIf { it > 0 }
                ?: group?.maxMembers?.toInt()?.takeIf { it > 0 }
                ?: currentMax
        }

        // 付款后轮询群信息，直到人数上限超过当前上限；超时返回 null。
        suspend fun pollExpanded(): ChatGroup? {
            repeat(6) {
                delay(2000L)
                val latest = try {
                    GroupApi.getInfo(groupId)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                if (latest != null) {
                    // Uses the same 200 fallback as currentMax, so a group that reports no cap
                    // never counts as expanded above 200.
                    val latestMax = latest.maxMembers.takeIf { it > 0 }?.toInt() ?: 200
                    // Compares with the currentMax captured when this composition ran, which is
                    // the cap from before payment.
                    if (latestMax > currentMax) return latest
                }
            }
            return null
        }

        // Called from the pay sheet with the chosen payment method.
        fun startPay(method: String) {
            // Ignores repeated taps while a payment is already running.
            if (payInProgress) return
            // 青少年模式二次拦截。
            if (TeenModeGuard.isEnabled()) {
                showTeenBlock = true
                return
            }
            // Returns without any message when there is no tier.
            val gep = currentPackage ?: return
            // A package id of 0 or below stops the payment with a toast.
            val pid = gep.id.takeIf { it > 0 }
            if (pid == null) {
                AppToast.show("套餐信息异常，请刷新后重试")
                return
            }
            // The payment runs on the screen scope. runPayment receives the cap from before
            // payment and the callbacks defined above.
            scope.launch {
                runPayment(
                    groupId = groupId,
                    packageId = pid,
                    payType = method,
                    currentMax = currentMax,
                    onInProgress = { payInProgress = it },
                    pollExpanded = { pollExpanded() },
                    onFinalize = { maxMembers -> finalizeSuccess(maxMembers) },
                    onReload = { reloadKey++ },
                )
            }
        }

        // Dialogs and the sheet come after the Column inside the Box, so they draw above the page
        // content.
        Box(modifier = Modifier.fillMaxSize().background(PageBg)) {
            Column(modifier = Modifier.fillMaxSize()) {
                ExpansionHeader(group, currentMax, memberSize, { AppNavigator.pop() })
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = 16.dp),
                ) {
                    // The branches are checked in order: spinner, then load failure, then
                    // non-owner, then the tier list. Because firstLoadDone stays true, a failed
                    // reload shows the failure card and not the spinner.
                    when {
                        !firstLoadDone -> Box(
                            modifier = Modifier.fillMaxWidth().height(180.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(color = ExpansionBlue, strokeWidth = 2.dp)
                        }
                        // Only the retry button on this card restarts the load.
                        loadFailed -> StateCard(
                            title = "群信息加载失败",
                            message = "请检查网络后重试",
                            actionText = "重试",
                            onAction = { reloadKey++ },
                        )
                        !isOwner -> StateCard(
                            title = "仅群主可扩容",
                            message = "群成员上限只能由群主购买扩容",
                            actionText = null,
                            onAction = null,
                        )
                        else -> {
                            SectionTitle(text = "选择扩容档位")
                            // Shown when every tier is at or below the current cap.
                            if (availablePackages.isEmpty()) {
                                StateCard(
                                    title = "当前群已达最高上限",
                                    message = "没有更高的扩容档位可购买",
                                    actionText = "刷新",
                                    onAction = { reloadKey++ },
                                )
                            } else {
                                Column(
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                                    verticalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    // Because the list is sorted ascending, index 0 is the
                                    // smallest upgrade and is the one marked recommended.
                                    availablePackages.forEachIndexed { index, gep ->
                                        val recommended = index == 0
                                        val selected = gep.id == selectedId
                                        ExpansionPackageCard(
                                            gep = gep,
                                            currentMaxMembers = currentMax,
                                            recommended = recommended,
                                            selected = selected,
                                            onSelect = { selectedId = gep.id },
                                        )
                                    }
                                }
                            }
                            Spacer(Modifier.height(16.dp))
                            Text(
                                text = "扩容即时生效；平台币不可用于扩群",
                                modifier = Modifier.fillMaxWidth(),
                                color = SubColor,
                                fontSize = 11.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
                // The pay button is shown only to the owner after a load that succeeded, the same
                // conditions as the tier list.
                if (firstLoadDone && !loadFailed && isOwner) {
                    // Shows a dash when there is no tier to price.
                    val ctaYuan = currentPackage?.let { "¥${formatYuanAmount(it.price)}" } ?: "—"
                    // The button is disabled and shows loading while payInProgress is true, which
                    // blocks a second payment.
                    BottomCta(
                        yuan = ctaYuan,
                        enabled = currentPackage != null && !payInProgress,
                        loading = payInProgress,
                        // 点击时才校验青少年模式。
                        onPay = {
                            if (TeenModeGuard.isEnabled()) {
                                showTeenBlock = true
                            } else if (currentPackage != null) {
                                // Only opens the sheet. The teen-mode check runs again in
                                // startPay.
                                showPaySheet = true
                            }
                        },
                    )
                }
            }
            // 付款面板。
            if (showPaySheet && currentPackage != null) {
                // If the tier list becomes empty, the sheet disappears even though showPaySheet is
                // still true.
                GroupExpansionPaySheet(
                    packageInfo = currentPackage,
                    currentMax = currentMax,
                    balanceYuan = balance,
                    channels = showChannels,
                    onDismiss = { showPaySheet = false },
                    onPay = { method -> startPay(method) },
                )
            }
            // 扩容成功弹窗。
            expansionSuccessMax?.let { newMax ->
                IosConfirmDialog(
                    title = "扩容成功",
                    message = "群成员上限已提升至 $newMax 人",
                    confirmText = "完成",
                    cancelText = null,
                    confirmColor = ExpansionBlue,
                    onDismiss = { expansionSuccessMax = null },
                    onConfirm = { expansionSuccessMax = null },
                )
            }
            // 青少年模式拦截弹窗。
            if (showTeenBlock) {
                // The teen-mode block dialog is shown both for the pay button and for startPay.
                TeenModeBlockDialog(onDismiss = { showTeenBlock = false }, action = "群扩容")
            }
        }
    }
}
