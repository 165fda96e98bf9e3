/*
 * Renders a shopping cart grouped by merchant, with item and group selection, quantity editing,
 * single and bulk deletion, and checkout. ShopCartScreen.Content collects groups, selected ids and
 * loading flags from ShopCartScreenModel. On each recomposition it derives the flat item list,
 * valid ids, selected quantity and cents total, then passes them to the header, row, summary and
 * bottom-bar composables. Those composables only render and forward clicks back to model methods.
 * Dialog visibility lives in local remembered state. Checkout stashes the model's checkout items
 * in ShopCartSelection before pushing the order confirm screen, and a positive orderPlaced value
 * from ShopCartSelection triggers a reload.
 */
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
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import coil3.compose.AsyncImage
import com.telravo.app.api.model.ShopCartGroup
import com.telravo.app.features.shop.components.ShopPriceText
import com.telravo.app.features.shop.components.ShopQuantityStepper
import io.github.rabehx.iconsax.outline.TickCircle

/** 购物车：可多选删除 */
class ShopCartScreen : Screen {

    @Composable
    override fun Content() {
        // The model is remembered per screen under the "cart" tag, so selection and loaded groups
        // survive recomposition instead of being rebuilt.
        val model = rememberScreenModel(tag = "cart") { ShopCartScreenModel() }
        val groups by model.groups.collectAsState()
        val selectedIds by model.selectedIds.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val loaded by model.loaded.collectAsState()
        // orderPlaced comes from the shared ShopCartSelection object rather than the model, so
        // code outside this screen can make the cart reload by changing it.
        val orderPlaced by ShopCartSelection.orderPlaced.collectAsState()
        val navigator = LocalNavigator.currentOrThrow

        // 下单后重新加载购物车
        LaunchedEffect(orderPlaced) {
            // The effect runs when the screen enters composition and again each time orderPlaced
            // changes. Values of zero or below never reload; a positive value reloads on every
            // entry, not only on change.
            if (orderPlaced > 0) model.reload()
        }

        // Both derivations are keyed on the groups instance, so validIds always matches the same
        // snapshot as items.
        val items = remember(groups) { groups.flatMap { it.items } }
        val validIds = remember(groups) { items.filter { !it.invalid }.map { it.id }.toSet() }
        // Not remembered, so it is recomputed on every recomposition. Selected ids that point to
        // invalid or removed items are ignored. Example: A is 2 x 1500 cents and B is 1 x 999
        // cents but invalid, both selected. Then selectedCount is 2 and totalCents is 3000.
        val selectedItems = items.filter { !it.invalid && it.id in selectedIds }
        val selectedCount = selectedItems.sumOf { it.quantity }
        // Widening quantity makes the product and the sum Long, matching the bottom bar's Long
        // parameter.
        val totalCents = selectedItems.sumOf { it.priceCents * it.quantity.toLong() }
        // False when there are no valid items, so an all-invalid cart never shows a ticked
        // select-all. containsAll lets selectedIds hold extra ids without breaking this.
        val allSelected = validIds.isNotEmpty() && selectedIds.containsAll(validIds)

        // A non-null value is the item awaiting single-delete confirmation and drives the dialog
        // below.
        var pendingDelete by remember { mutableStateOf<ShopCartItem?>(null) }
        var showDeleteSelected by remember { mutableStateOf(false) }
        var showBlocked by remember { mutableStateOf(false) }

        Column(Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            ShopTopBar(
                title = "购物车",
                onBack = { navigator.pop() },
                trailing = {
                    if (items.isNotEmpty()) {
                        // Dimmed but still clickable when nothing is selected, so the tap shows a
                        // hint instead of doing nothing.
                        Text(
                            "删除选中",
                            color = if (selectedIds.isEmpty()) ShopColors.hintText else ShopColors.accent,
                            fontSize = 13.sp,
                            modifier = Modifier
                                .clickableNoRipple {
                                    // Checks raw selectedIds, so a selection made only of invalid
                                    // ids still opens the bulk-delete dialog.
                                    if (selectedIds.isEmpty()) {
                                        AppToast.show("请先选择要删除的商品")
                                    } else showDeleteSelected = true
                                }
                                .padding(horizontal = 8.dp, vertical = 6.dp)
                        )
                    }
                },
            )

            // weight(1f) gives the list all height left between the top bar and the bottom bar.
            Box(Modifier.weight(1f)) {
                when {
                    // The full-screen spinner appears only before the first load. Later reloads
                    // keep content visible and show the pull-to-refresh indicator via
                    // isRefreshing.
                    !loaded && isLoading -> ShopLoading()
                    items.isEmpty() -> ShopEmptyState(
                        text = "购物车还是空的",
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
                            // Each kind of key has its own prefix so header, row and summary keys
                            // cannot collide in one LazyColumn. A repeated merchantId or item id
                            // would still give duplicate keys, which LazyColumn rejects at
                            // runtime.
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
                                        checked = item.id in selectedIds,
                                        onToggle = { model.toggleItem(item.id) },
                                        onQuantityChange = { q -> model.setQuantity(item.id, q) },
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

            // Hidden while items is empty, which includes the first load.
            if (items.isNotEmpty()) {
                ShopCartBottomBar(
                    allSelected = allSelected,
                    anyValid = validIds.isNotEmpty(),
                    selectedCount = selectedCount,
                    selectedAmountCents = totalCents,
                    onToggleAll = { model.toggleAll() },
                    onCheckout = {
                        if (TeenModeGuard.isBlocked()) {
                            showBlocked = true
                        } else {
                            // The list comes from the model, not the locally derived
                            // selectedItems. An empty result only shows a toast and does not
                            // navigate.
                            val toCheckout = model.checkoutItems()
                            if (toCheckout.isEmpty()) {
                                AppToast.show("请先选择要结算的商品")
                            } else {
                                // 暂存选中商品后进入确认下单页
                                ShopCartSelection.stash(toCheckout)
                                // stash runs before push so the confirm screen can read the
                                // stashed items once it opens.
                                navigator.push(ShopOrderConfirmScreen(fromCart = true))
                            }
                        }
                    },
                )
            }
        }

        // Both confirm and dismiss clear pendingDelete, which removes the dialog on the next
        // recomposition.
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
        // The message counts distinct selected ids, not quantities. Two selected items with
        // quantities 3 and 1 read as 2 here, while the bottom bar says 4.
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
        // Shown only from the checkout path; dismissing clears the flag.
        if (showBlocked) {
            TeenModeBlockDialog(onDismiss = { showBlocked = false }, action = "购买商品")
        }
    }

}

/** 购物车通用选中勾选框。禁用（失效）时灰显且不可点。 */
@Composable
fun ShopCheckBox(checked: Boolean, enabled: Boolean = true, onToggle: () -> Unit) {
    // When disabled, an empty Modifier replaces the click handler, so taps do nothing rather than
    // calling onToggle.
    Box(
        modifier = Modifier
            .size(22.dp)
            .then(if (enabled) Modifier.clickableNoRipple { onToggle() } else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // Checked shows a 20dp tick and unchecked shows a 17dp ring, both centered in the fixed
        // 22dp box so the layout does not shift. Disabled uses the starEmpty color in both states.
        if (checked) {
            Icon(
                Iconsax.Outline.TickCircle,
                contentDescription = "已选中",
                modifier = Modifier.size(20.dp),
                tint = if (enabled) ShopColors.accent else ShopColors.starEmpty,
            )
        } else {
            Box(
                Modifier
                    .size(17.dp)
                    .border(1.dp, if (enabled) ShopColors.hintText else ShopColors.starEmpty, CircleShape),
            )
        }
    }
}

/** 店铺头部：全选该店有效商品 + 店铺名。 */
@Composable
internal fun ShopCartGroupHeader(
    group: ShopCartGroup,
    selectedIds: Set<Long>,
    onToggleGroup: () -> Unit,
) {
    // Invalid items are left out, so the group reads as fully checked once every valid item is
    // selected, whatever the invalid ones are.
    val valid = group.items.filterNot { it.invalid }
    val allChecked = valid.isNotEmpty() && selectedIds.containsAll(valid.map { it.id })
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(ShopColors.cardBg)
            .padding(start = 10.dp, end = 14.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled when the group has no valid items, so the group toggle cannot be used on an
        // all-invalid shop.
        ShopCheckBox(
            checked = allChecked,
            enabled = valid.isNotEmpty(),
            onToggle = onToggleGroup,
        )
        Spacer(Modifier.width(4.dp))
        // A null or blank merchant name both fall back to the generic label.
        Text(
            group.merchantName?.ifBlank { null } ?: "店铺",
            color = ShopColors.titleText,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 店铺小计条：商品合计 + 运费。 */
@Composable
internal fun ShopCartGroupSummary(group: ShopCartGroup, selectedIds: Set<Long>) {
    // Only valid selected items count. Example: one selected item at 1250 cents x 2 plus an
    // unselected one gives 2500 cents to shopYuan.
    val selectedSub = group.items
        .filter { !it.invalid && selectedIds.contains(it.id) }
        .sumOf { it.priceCents * it.quantity }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ShopColors.cardBg)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End,
    ) {
        Text(
            "小计 ¥${shopYuan(selectedSub)}",
            color = ShopColors.titleText,
            fontSize = 13.sp,
        )
        Spacer(Modifier.width(14.dp))
        // Freight is shown whether or not anything in the group is selected; zero or negative
        // shows the free-shipping label.
        Text(
            if (group.freightCents <= 0L) "包邮" else "运费 ¥${shopYuan(group.freightCents)}",
            color = ShopColors.subText,
            fontSize = 12.sp,
        )
    }
}

/** 单个购物车行：勾选 + 缩略图 + 标题/规格 + 价格 + 数量加减 + 删除。 */
@Composable
internal fun ShopCartRow(
    item: ShopCartItem,
    checked: Boolean,
    onToggle: () -> Unit,
    onQuantityChange: (Int) -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ShopColors.cardBg)
            .padding(start = 10.dp, end = 14.dp, top = 6.dp, bottom = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Invalid items keep their row and delete action, but their checkbox is disabled.
        ShopCheckBox(checked = checked, enabled = !item.invalid, onToggle = onToggle)
        Spacer(Modifier.width(6.dp))
        // Falls back to specImage when cover is blank; if both are blank, ShopCartThumb draws the
        // placeholder.
        ShopCartThumb(item.cover.ifBlank { item.specImage })
        Spacer(Modifier.width(10.dp))

        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.title.ifBlank { "商品" },
                color = if (item.invalid) ShopColors.hintText else ShopColors.titleText,
                fontSize = 14.sp,
                lineHeight = 19.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (item.specName.isNotBlank()) {
                Spacer(Modifier.height(5.dp))
                Text(
                    item.specName,
                    color = ShopColors.hintText,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (item.invalid) {
                Spacer(Modifier.height(5.dp))
                // A blank invalidReason falls back to a generic message, so the prefix never
                // stands alone.
                Text(
                    "失效：${item.invalidReason.ifBlank { "该商品暂时无法购买" }}",
                    color = ShopColors.accent,
                    fontSize = 11.sp,
                )
            }
            Spacer(Modifier.height(7.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                ShopPriceText(priceCents = item.priceCents, symbolSize = 10, priceSize = 15)
                Spacer(Modifier.weight(1f))
                // The stepper's upper bound is item.stock, and it is disabled for invalid items.
                // The chosen quantity goes to onQuantityChange, which the screen forwards to
                // model.setQuantity.
                ShopQuantityStepper(
                    quantity = item.quantity,
                    enabled = !item.invalid,
                    max = item.stock,
                    onChange = onQuantityChange,
                )
            }
            // 底部操作条：删除。
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.End,
            ) {
                Text(
                    "删除",
                    color = ShopColors.hintText,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clickableNoRipple { onDelete() }
                        .padding(horizontal = 2.dp, vertical = 3.dp),
                )
            }
        }
    }
}

/**
 * The placeholder uses the same 76dp size and rounded background as the image, so rows keep one
 * layout whether or not a URL exists.
 */
@Composable
private fun ShopCartThumb(url: String) {
    if (url.isNotBlank()) {
        AsyncImage(
            model = url,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(76.dp)
                .background(ShopColors.tagBg, RoundedCornerShape(8.dp)),
        )
    } else {
        Box(
            modifier = Modifier
                .size(76.dp)
                .background(ShopColors.tagBg, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Iconsax.Outline.ShoppingCart,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color(0xFFD1D5DB),
            )
        }
    }
}

/** 底部结算栏：全选 + 已选合计 + 去结算。 */
@Composable
internal fun ShopCartBottomBar(
    allSelected: Boolean,
    anyValid: Boolean,
    selectedCount: Int,
    selectedAmountCents: Long,
    onToggleAll: () -> Unit,
    onCheckout: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().background(ShopColors.cardBg)) {
        // A 0.5dp strip drawn above the bar serves as its top divider.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(ShopColors.divider))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 10.dp, end = 12.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled when no valid items exist, matching the screen's anyValid.
            ShopCheckBox(
                checked = allSelected,
                enabled = anyValid,
                onToggle = onToggleAll,
            )
            Spacer(Modifier.width(4.dp))
            Text("全选", color = ShopColors.titleText, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.End) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text("合计 ", color = ShopColors.titleText, fontSize = 12.sp)
                    Text(
                        "¥${shopYuan(selectedAmountCents)}",
                        color = ShopColors.accent,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // selectedCount is a sum of quantities, not a count of distinct items.
                Text(
                    "已选 $selectedCount 件 · 运费以提交后为准",
                    color = ShopColors.hintText,
                    fontSize = 11.sp,
                )
            }
            Spacer(Modifier.width(10.dp))
            // Only the color depends on selectedCount; the click always calls onCheckout, which
            // runs its own empty-selection check.
            Box(
                modifier = Modifier
                    .height(38.dp)
                    .background(
                        if (selectedCount > 0) ShopColors.accent else ShopColors.starEmpty,
                        RoundedCornerShape(19.dp),
                    )
                    .clickableNoRipple { onCheckout() }
                    .padding(horizontal = 22.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "去结算",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
