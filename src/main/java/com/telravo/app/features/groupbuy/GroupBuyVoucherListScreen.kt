package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.api.model.GroupBuyVoucher
import com.telravo.app.api.model.GroupBuyVoucherTransferResult
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoadMoreFooter
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ticket

class GroupBuyVoucherListScreen(
    private val initialTab: String = "10"
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The tag includes initialTab, so screens opened on different tabs get separate models
        // instead of sharing one cached model.
        val model = rememberScreenModel(tag = "groupbuy_vouchers:$initialTab") {
            GroupBuyVoucherListScreenModel(initialTab)
        }
        val vouchers by model.vouchers.collectAsState()
        val tab by model.tab.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isLoadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val loaded by model.loaded.collectAsState()
        val errorMessage by model.errorMessage.collectAsState()
        val transferringId by model.transferringId.collectAsState()
        val transferResult by model.transferResult.collectAsState()
        val transferPreview by model.transferPreview.collectAsState()
        val claiming by model.claiming.collectAsState()
        val claimSucceeded by model.claimSucceeded.collectAsState()
        val notice by model.notice.collectAsState()
        var transferConfirm by remember { mutableStateOf<GroupBuyVoucher?>(null) }
        var showClaim by remember { mutableStateOf(false) }
        var claimCode by remember { mutableStateOf("") }

        // The notice is cleared after it is shown. Because the effect key changes again, a later
        // identical message still shows a toast.
        LaunchedEffect(notice) {
            if (notice.isNotBlank()) {
                AppToast.show(notice)
                model.consumeNotice()
            }
        }

        // Resetting the flag lets the next successful claim trigger this effect again. The typed
        // code is cleared only on success, and a plain dismiss keeps it.
        LaunchedEffect(claimSucceeded) {
            if (claimSucceeded) {
                showClaim = false
                claimCode = ""
                model.consumeClaimSucceeded()
            }
        }

        val listState = rememberLazyListState()
        // This asks the model for the next page as the list nears its end, but only while hasMore
        // is true and no page is loading.
        GroupBuyLoadMoreEffect(listState, hasMore, isLoadingMore, model::loadMore)
        // Returning to this screen reloads quietly, without the full-page spinner, because the
        // list is already populated.
        GroupBuyRefreshOnReturn { model.refreshSilently() }

        Box(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            Column(modifier = Modifier.fillMaxSize()) {
                GroupBuyTopBar(
                    title = "我的券包",
                    onBack = { navigator.pop() },
                    actions = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "领取转赠",
                                modifier = Modifier
                                    .groupBuyClickable { showClaim = true }
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                                color = GroupBuyColors.accent,
                                fontSize = 13.sp
                            )
                        }
                    }
                )
                GroupBuyTradeTabBar(GroupBuyVoucherTabs, tab, model::selectTab)

                // Branch order matters. The spinner and error views only replace the list while it
                // is empty, so a refresh or a failed reload keeps the vouchers on screen.
                if (isLoading && vouchers.isEmpty()) {
                    GroupBuyLoading(modifier = Modifier.weight(1f))
                } else if (errorMessage.isNotBlank() && vouchers.isEmpty()) {
                    GroupBuyEmptyView(
                        message = errorMessage,
                        icon = Iconsax.Outline.ticket,
                        actionText = "重新加载",
                        onAction = { model.loadFirstPage() },
                        modifier = Modifier.weight(1f)
                    )
                } else if (vouchers.isEmpty() && loaded) {
                    // Empty message depends on the selected tab: "30" used, "60" expired
                    GroupBuyEmptyView(
                        message = when (tab) {
                            "30" -> "还没有已使用的券"
                            "60" -> "没有已过期的券"
                            else -> "券包还是空的，去逛逛团购吧"
                        },
                        icon = Iconsax.Outline.ticket,
                        modifier = Modifier.weight(1f)
                    )
                } else if (vouchers.isNotEmpty()) {
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Keying by id keeps item state stable across reloads. LazyColumn rejects
                        // duplicate keys, so ids must be unique in the list.
                        items(vouchers, key = { it.id }) { voucher ->
                            VoucherCard(
                                voucher = voucher,
                                transferring = transferringId == voucher.id,
                                onClick = {
                                    if (groupBuyVoucherUsable(voucher.status)) {
                                        // Only usable vouchers open the QR screen, and taps on
                                        // other statuses do nothing.
                                        navigator.push(GroupBuyVoucherQrScreen(voucher.id))
                                    }
                                },
                                onTransfer = { transferConfirm = voucher },
                                onShowTransfer = {
                                    voucher.transfer?.let { transfer ->
                                        model.showTransferPreview(
                                            GroupBuyVoucherTransferResult(
                                                transfer.giftId,
                                                transfer.code,
                                                transfer.expireTime,
                                                transfer.shareText
                                            )
                                        )
                                    }
                                }
                            )
                        }
                        // The footer is always the last item and reports loading-more or
                        // end-of-list state.
                        item {
                            GroupBuyLoadMoreFooter(
                                isLoadingMore = isLoadingMore,
                                hasMore = hasMore,
                                isEmpty = vouchers.isEmpty()
                            )
                        }
                    }
                } else {
                    // Reached when nothing is loaded yet and nothing is loading or failed.
                    GroupBuyLoading(modifier = Modifier.weight(1f))
                }
            }

            // The confirm sheet is closed before the request starts, so it cannot be confirmed
            // twice. Progress shows on the card through transferringId.
            transferConfirm?.let { voucher ->
                GroupBuyTransferConfirmSheet(
                    voucher = voucher,
                    onDismiss = { transferConfirm = null },
                    onConfirm = {
                        transferConfirm = null
                        model.requestTransfer(voucher.id)
                    }
                )
            }
            // The claim sheet stays open while a claim runs and closes only through the success
            // effect or a dismiss.
            if (showClaim) {
                GroupBuyGiftClaimSheet(
                    code = claimCode,
                    claiming = claiming,
                    onCodeChange = { claimCode = it },
                    onDismiss = { showClaim = false },
                    onClaim = { model.claimGift(claimCode) }
                )
            }
            // A fresh transfer result takes precedence over a preview of an existing one
            (transferResult ?: transferPreview)?.let { result ->
                GroupBuyGiftCodeSheet(
                    result = result,
                    onDismiss = {
                        if (transferResult != null) model.consumeTransferResult() else model.dismissTransferPreview()
                    }
                )
            }
        }
    }
}
