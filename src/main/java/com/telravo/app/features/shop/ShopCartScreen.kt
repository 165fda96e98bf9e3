package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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

import com.telravo.app.api.model.ShopCartItem
import com.telravo.app.core.teen.TeenModeGuard
import com.telravo.app.core.teen.TeenModeBlockDialog
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar
import com.telravo.app.features.shop.components.clickableNoRipple

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ShoppingCart

/** 购物车：可多选删除 */
class ShopCartScreen : Screen {

    @Composable
    override fun Content() {
        val model = rememberScreenModel(tag = "cart") { ShopCartScreenModel() }
        val groups by model.groups.collectAsState()
        val selectedIds by model.selectedIds.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val loaded by model.loaded.collectAsState()
        val orderPlaced by ShopCartSelection.orderPlaced.collectAsState()
        val navigator = LocalNavigator.currentOrThrow

        // 下单后重新加载购物车
        LaunchedEffect(orderPlaced) {
            // This effect also runs on first composition, so the > 0 check skips a reload for the
            // starting value. Each later change to the counter reloads the cart after an order is
            // placed.
            if (orderPlaced > 0) model.reload()
        }

        val items = remember(groups) { groups.flatMap { it.items } }
        val validIds = remember(groups) { items.filter { !it.invalid }.map { it.id }.toSet() }
        // Invalid items are left out even if their ids are still in selectedIds, so they never add
        // to the count or the total.
        val selectedItems = items.filter { !it.invalid && it.id in selectedIds }
        // This counts units, not kinds. For example, 2 of A plus 3 of B gives 5, while the delete
        // dialog counts selectedIds.size kinds.
        val selectedCount = selectedItems.sumOf { it.quantity }
        // Multiplying by a Long keeps large totals from overflowing Int. For example, 1999 cents ×
        // 3 = 5997 cents.
        val totalCents = selectedItems.sumOf { it.priceCents * it.quantity.toLong() }
        // This is false when no item is valid, so an empty or all-invalid cart never shows "all
        // selected".
        val allSelected = validIds.isNotEmpty() && selectedIds.containsAll(validIds)

        var pendingDelete by remember { mutableStateOf<ShopCartItem?>(null) }
        var showDeleteSelected by remember { mutableStateOf(false) }
        var showBlocked by remember { mutableStateOf(false) }

        Column(Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            ShopTopBar(
                title = "购物车",
                onBack = { navigator.pop() },
                trailing = {
                    if (items.isNotEmpty()) {
                        Text(
                            "删除选中",
                            color = if (selectedIds.isEmpty()) ShopColors.hintText else ShopColors.accent,
                            fontSize = 13.sp,
                            modifier = Modifier
                                .clickableNoRipple {
                                    if (selectedIds.isEmpty()) {
                                        // With nothing selected, the button only shows a hint and
                                        // the dialog does not open.
                                        AppToast.show("请先选择要删除的商品")
                                    } else showDeleteSelected = true
                                }
                                .padding(horizontal = 8.dp, vertical = 6.dp)
                        )
                    }
                },
            )

            Box(Modifier.weight(1f)) {
                when {
                    // The full-screen spinner shows only before the first load finishes. Later
                    // reloads keep the list visible and show the pull-to-refresh indicator
                    // instead.
                    !loaded && isLoading -> ShopLoading()
                    items.isEmpty() -> ShopEmptyState(
                        title = "购物车还是空的",
                        icon = Iconsax.Outline.ShoppingCart,
                        actionText = "去逛逛",
                        onAction = { navigator.pop() },
                    )
                    else -> PullToRefreshBox(
                        isRefreshing = isLoading,
                        onRefresh = { model.reload() },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(bottom = 10.dp),
                        ) {
                            // Keys must be unique within the LazyColumn. The group_, item_ and
                            // summary_ prefixes keep a merchant id and an item id with the same
                            // value from clashing. A repeated merchant id or item id would still
                            // collide.
                            groups.forEach { group ->
                                item(key = "group_${group.merchantId}") {
                                    ShopCartGroupHeader(
                                        group = group,
                                        selectedIds = selectedIds,
                                        onToggleGroup = { model.toggleGroup(group.merchantId) },
                                    )
                                }
                                items(
                                    group.items,
                                    key = { "item_${it.id}" },
                                ) { item ->
                                    ShopCartRow(
                                        item = item,
                                        selected = item.id in selectedIds,
                                        onToggle = { model.toggleItem(item.id) },
                                        onChangeQty = { q -> model.setQuantity(item.id, q) },
                                        onDelete = { pendingDelete = item },
                                    )
                                }
                                item(key = "summary_${group.merchantId}") {
                                    ShopCartGroupSummary(group = group, selectedIds = selectedIds)
                                }
                            }
                        }
                    }
                }
            }

            if (items.isNotEmpty()) {
                ShopCartBottomBar(
                    allSelected = allSelected,
                    hasSelection = validIds.isNotEmpty(),
                    selectedCount = selectedCount,
                    totalCents = totalCents,
                    onToggleAll = { model.toggleAll() },
                    onCheckout = {
                        if (TeenModeGuard.isBlocked()) {
                            // The teen-mode check comes before reading the checkout items, so a
                            // blocked user never reaches the confirm screen.
                            showBlocked = true
                        } else {
                            val toCheckout = model.checkoutItems()
                            if (toCheckout.isEmpty()) {
                                AppToast.show("请先选择要结算的商品")
                            } else {
                                // 暂存选中商品后进入确认下单页
                                ShopCartSelection.stash(toCheckout)
                                navigator.push(ShopOrderConfirmScreen(fromCart = true))
                            }
                        }
                    },
                )
            }
        }

        // The dialog stays up while pendingDelete is set. Both confirm and dismiss clear it, which
        // closes the dialog.
        pendingDelete?.let { item ->
            IosConfirmDialog(
                title = "删除商品",
                message = "确定要把「${item.title}」移出购物车吗？",
                confirmText = "删除",
                confirmColor = ShopColors.accent,
                onConfirm = {
                    model.removeItem(item.id)
                    pendingDelete = null
                },
                onDismiss = { pendingDelete = null },
            )
        }
        if (showDeleteSelected) {
            IosConfirmDialog(
                title = "删除选中",
                message = "确定要移除选中的 ${selectedIds.size} 种商品吗？",
                confirmText = "删除",
                confirmColor = ShopColors.accent,
                onConfirm = {
                    model.removeSelected()
                    showDeleteSelected = false
                },
                onDismiss = { showDeleteSelected = false },
            )
        }
        if (showBlocked) {
            TeenModeBlockDialog(onDismiss = { showBlocked = false }, actionName = "购买商品")
        }
    }

}
