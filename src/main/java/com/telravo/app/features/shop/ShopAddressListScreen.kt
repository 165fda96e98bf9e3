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

import com.telravo.app.api.model.ShopAddress
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar
import com.telravo.app.features.shop.components.clickableNoRipple

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.location

data class ShopAddressListScreen(val selectMode: Boolean = false) : Screen {
    @Composable
    override fun Content() {
        // The tag includes selectMode, so the picking and managing variants of this screen keep
        // separate screen models and never share list state.
        val model = rememberScreenModel(tag = "address:$selectMode") { ShopAddressListScreenModel() }
        val addresses by model.addresses.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val loaded by model.loaded.collectAsState()
        val revision by ShopAddressBus.revision.collectAsState()
        val currentId by ShopAddressBus.currentId.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        var pendingDelete by remember { mutableStateOf<ShopAddress?>(null) }

        // The bus revision starts at 0 and this effect does not reload for it. Each later bump
        // from ShopAddressBus triggers a reload, so changes made on other screens show up here.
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
                    // The spinner replaces the content only before the first load finishes. After
                    // that, a reload keeps the list visible and shows progress through the
                    // pull-to-refresh indicator instead.
                    !loaded && isLoading -> ShopLoading()
                    // This branch also catches a list that has not loaded and is not loading, so
                    // the empty state can show before any fetch runs.
                    addresses.isEmpty() -> ShopEmptyState(
                        title = "还没有收货地址",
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
                            // Keying by id keeps each row's state with its address when items move
                            // or are deleted. Ids must be unique, because LazyColumn rejects
                            // duplicate keys.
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

        // The delete waits for confirmation. Both confirming and dismissing clear pendingDelete,
        // which closes the dialog.
        pendingDelete?.let { address ->
            IosConfirmDialog(
                title = "删除地址",
                body = "确定要删除「${address.receiverName} ${address.receiverPhone}」这条地址吗？",
                confirmText = "删除",
                confirmColor = ShopColors.accent,
                onConfirm = { model.delete(address.id); pendingDelete = null },
                onDismiss = { pendingDelete = null },
            )
        }
    }
}
