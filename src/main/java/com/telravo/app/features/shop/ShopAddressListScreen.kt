/*
 * Shows the shop's saved shipping addresses as a pull-to-refresh list, used either to manage them
 * or to pick one for another screen. The screen reads the address list and its loading flags from
 * a screen model, and reads the shared revision counter and current selection from ShopAddressBus.
 * When the revision counter goes up, the screen reloads the list. Tapping a card in select mode
 * hands the address to the bus and pops back. In manage mode, the card's buttons push the edit
 * screen, set the default, or open a delete confirmation.
 */
package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.api.model.ShopAddress
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar
import com.telravo.app.features.shop.components.clickableNoRipple

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.location

/**
 * selectMode decides two things: whether a whole card is tappable for picking, and whether the
 * manage actions appear under each card.
 */
data class ShopAddressListScreen(val selectMode: Boolean = false) : Screen {
    @Composable
    override fun Content() {
        // Because the tag includes selectMode, select mode and manage mode keep separate model
        // instances.
        val model = rememberScreenModel(tag = "address:$selectMode") { ShopAddressListScreenModel() }
        val addresses by model.addresses.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val loaded by model.loaded.collectAsState()
        // ShopAddressBus is shared state outside this screen, so other screens can bump revision
        // or change currentId while this one is on the back stack.
        val revision by ShopAddressBus.revision.collectAsState()
        val currentId by ShopAddressBus.currentId.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        // Holds the address waiting for delete confirmation; null means no dialog is shown.
        var pendingDelete by remember { mutableStateOf<ShopAddress?>(null) }

        // The effect restarts on each new revision value. The starting value of 0 triggers
        // nothing, so a later value such as 1 causes exactly one reload.
        LaunchedEffect(revision) { if (revision > 0) model.reload() }

        Column(Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            ShopTopBar(
                title = if (selectMode) "选择收货地址" else "收货地址",
                onBack = { navigator.pop() },
                trailing = {
                    Text(
                        "新增",
                        color = ShopColors.accent,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .clickableNoRipple { navigator.push(ShopAddressEditScreen()) }
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                    )
                },
            )
            Box(Modifier.weight(1f)) {
                when {
                    // The full-screen spinner shows only before the first load finishes. For
                    // example, loaded=false and isLoading=true gives the spinner. loaded=true and
                    // isLoading=true with addresses keeps the list visible and shows the
                    // pull-to-refresh indicator instead. An empty list with loaded=false and
                    // isLoading=false falls through to the empty state.
                    !loaded && isLoading -> ShopLoading()
                    addresses.isEmpty() -> ShopEmptyState(
                        text = "还没有收货地址",
                        icon = Iconsax.Outline.location,
                        actionText = "新增地址",
                        onAction = { navigator.push(ShopAddressEditScreen()) },
                    )
                    else -> PullToRefreshBox(
                        isRefreshing = isLoading,
                        onRefresh = { model.reload() },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(vertical = 8.dp),
                        ) {
                            // Items are keyed by id, so each row keeps its identity across
                            // reloads. LazyColumn requires unique keys, so two addresses with the
                            // same id would fail here.
                            items(addresses, key = { it.id }) { address ->
                                ShopAddressCard(
                                    address = address,
                                    selectMode = selectMode,
                                    isCurrent = address.id == currentId,
                                    onClick = {
                                        ShopAddressBus.pick(address)
                                        navigator.pop()
                                    },
                                    onEdit = { navigator.push(ShopAddressEditScreen(address.id)) },
                                    onDelete = { pendingDelete = address },
                                    onSetDefault = { model.setDefault(address.id) },
                                )
                            }
                        }
                    }
                }
            }
        }

        // Confirm and dismiss both reset pendingDelete to null, so the dialog closes either way.
        // Confirm also asks the model to delete that id.
        pendingDelete?.let { address ->
            IosConfirmDialog(
                title = "删除地址",
                message = "确定要删除「${address.receiverName} ${address.receiverPhone}」这条地址吗？",
                confirmText = "删除",
                confirmColor = ShopColors.accent,
                onConfirm = { model.delete(address.id); pendingDelete = null },
                onDismiss = { pendingDelete = null },
            )
        }
    }
}

/**
 * 地址卡片：收件人 / 电话 / 地区 + 详细地址。
 * 选择模式下点卡片即选中；管理模式下底部为 设为默认 / 编辑 / 删除。
 */
@Composable
private fun ShopAddressCard(
    address: ShopAddress,
    selectMode: Boolean,
    isCurrent: Boolean,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onSetDefault: () -> Unit,
) {
    // The whole card is clickable only in select mode. In manage mode, taps are handled only by
    // the action texts below.
    ShopTradeCard(modifier = if (selectMode) Modifier.clickableNoRipple(onClick) else Modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(address.receiverName, color = ShopColors.titleText, fontSize = 14.sp)
            Spacer(Modifier.width(10.dp))
            Text(address.receiverPhone, color = ShopColors.subText, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // isDefault is an integer flag where only 1 counts as default. Any other value shows
            // the card as a normal address.
            if (address.isDefault == 1) {
                Text(
                    "默认",
                    color = ShopColors.accent,
                    fontSize = 11.sp,
                    modifier = Modifier.background(ShopColors.accentSoft).padding(horizontal = 5.dp, vertical = 1.dp),
                )
            }
            // The check mark appears only when picking and only on the address whose id matches
            // the bus's currentId.
            if (selectMode && isCurrent) {
                Spacer(Modifier.width(8.dp))
                Text("✓", color = ShopColors.accent, fontSize = 15.sp)
            }
        }
        Spacer(Modifier.height(5.dp))
        Text("${address.regionText} ${address.detail}", color = ShopColors.subText, fontSize = 12.sp)
        if (!selectMode) {
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An address that is already the default shows a plain label with no click
                // handler, so onSetDefault cannot fire for it again.
                Text(
                    if (address.isDefault == 1) "默认地址" else "设为默认",
                    color = if (address.isDefault == 1) ShopColors.accent else ShopColors.subText,
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f).then(
                        if (address.isDefault == 1) Modifier else Modifier.clickableNoRipple(onSetDefault),
                    ),
                )
                Text("编辑", color = ShopColors.subText, fontSize = 12.sp, modifier = Modifier.clickableNoRipple(onEdit))
                Spacer(Modifier.width(16.dp))
                Text("删除", color = ShopColors.subText, fontSize = 12.sp, modifier = Modifier.clickableNoRipple(onDelete))
            }
        }
    }
}
