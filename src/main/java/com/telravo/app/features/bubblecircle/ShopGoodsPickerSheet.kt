/*
 * Shows a bottom sheet listing the current account's merchant goods, fetched with
 * ShopMerchantApi.listMyGoods each time the sheet becomes visible. The loaded goods are filtered
 * locally by title, and a tapped row is reported through onSelect before onDismiss is called. Four
 * remembered state holders (page, loading, loadFailed, query) are shared by fetch, the
 * LaunchedEffect and the when-chain, which picks one of the loading, retry, unbound, empty or list
 * views. Each MyMerchantGoods row is converted to a ShopGoodsCard and drawn by the card overload
 * of GoodsPickerRow.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.ShopMerchantApi
import com.telravo.app.api.model.MyMerchantGoodsPage
import com.telravo.app.api.model.MyMerchantGoods
import com.telravo.app.api.model.ShopGoodsCard
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.shop.shopYuan
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.CloseCircle
import io.github.rabehx.iconsax.outline.Gallery
import io.github.rabehx.iconsax.outline.SearchNormal1
import kotlinx.coroutines.launch

/**
 * 选择当前账号自家店铺的商城商品（[ShopMerchantApi.listMyGoods]），支持按标题在本地过滤。
 */
@Composable
fun ShopGoodsPickerSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    onSelect: (jumpUrl: String, cover: String, title: String, priceCents: Long) -> Unit,
) {
    // fetch launches its request here because it is also called from click handlers, which are not
    // composable contexts. This scope is tied to the composition, so work still running is
    // cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current

    // page stays null until the first successful load and is kept across later fetches. Reopening
    // the sheet therefore shows the previous list while it refreshes, not the loading hint.
    val page = remember { mutableStateOf<MyMerchantGoodsPage?>(null) }
    val loading = remember { mutableStateOf(false) }
    val loadFailed = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }

    // The loading guard drops calls made while a request is running, such as repeated retry taps.
    // loadFailed is reset first so that, with page still null, the when-chain switches from the
    // retry view to the loading hint.
    fun fetch() {
        if (loading.value) return
        loading.value = true
        loadFailed.value = false
        scope.launch {
            try {
                // One request is made with pageSize 50, so the title search only ever sees the
                // items returned by this call.
                val r = ShopMerchantApi.listMyGoods(pageSize = 50)
                if (r == null) {
                    // null 视为请求失败，显示重试入口
                    loadFailed.value = true
                } else {
                    // A successful result replaces the whole page, and loadFailed is already false
                    // from the start of fetch.
                    page.value = r
                }
            } catch (_: Exception) {
                loadFailed.value = true
            } finally { loading.value = false }
        }
    }

    // The effect is keyed on visible, so it runs on each change. Only the change to true clears
    // the search and refetches. Hiding the sheet leaves the page and query untouched.
    LaunchedEffect(visible) { if (visible) { query.value = ""; fetch() } }

    // orEmpty covers both a null page and a null list, so filtering and the empty check always
    // work on a list.
    val list = page.value?.list.orEmpty()
    // The filter is recomputed only when the list or the query changes. Both sides are lowercased
    // and the query is trimmed, so " Tea " becomes "tea" and matches "Green TEA". A blank query
    // returns the list unchanged.
    val filtered = remember(list, query.value) {
        val q = query.value.trim().lowercase()
        if (q.isBlank()) list else list.filter { it.title.lowercase().contains(q) }
    }

    AnimatedVisibility(
        visible = visible,
        // 以整块面板高度从底部滑入/滑出
        enter = slideInVertically(initialOffsetY = { it }),
        exit = slideOutVertically(targetOffsetY = { it }),
    ) {
        // This full-screen box acts as the outside area: a tap on it, with no ripple, dismisses
        // the sheet. The panel is aligned to its bottom.
        Box(
            Modifier.fillMaxSize().clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss,
            ),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // fillMaxSize(0.7f) sets the height to 70% of the box. The width stays full because
            // the earlier fillMaxWidth has already fixed the width constraint. The shadow comes
            // before clip so it is drawn outside the rounded shape. The panel's own click handler
            // takes taps inside it, so they clear focus instead of reaching the dismiss handler.
            Column(
                Modifier
                    .fillMaxWidth()
                    .fillMaxSize(0.7f)
                    .shadow(
                        16.dp,
                        androidx.compose.foundation.shape.RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
                        ambientColor = Color.Black.copy(alpha = 0.15f),
                        spotColor = Color.Black.copy(alpha = 0.15f),
                    )
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                    .background(Color.White)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { focus.clearFocus() },
                    ),
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets the title take the free width, which pushes the close icon
                    // to the end.
                    Text("选择商城商品", Modifier.weight(1f), color = Color(0xFF1A1A2E), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Icon(
                        Iconsax.Outline.CloseCircle,
                        contentDescription = "关闭",
                        modifier = Modifier.size(24.dp).clickable { onDismiss() },
                        tint = Color(0xFF999999),
                    )
                }

                // 本地搜索（已加载的商品里按标题过滤）
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFFF3F4F6))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    androidx.compose.material3.Icon(
                        Iconsax.Outline.SearchNormal1, contentDescription = null,
                        modifier = Modifier.size(16.dp), tint = Color(0xFF9CA3AF),
                    )
                    Spacer(Modifier.width(8.dp))
                    // decorationBox draws the placeholder only while the query is empty, then
                    // calls inner() so the typed text still renders.
                    androidx.compose.foundation.text.BasicTextField(
                        value = query.value,
                        onValueChange = { query.value = it },
                        modifier = Modifier.weight(1f).registerImeTapRegion(),
                        textStyle = androidx.compose.ui.text.TextStyle(
                            color = Color(0xFF1F2937), fontSize = 14.sp,
                        ),
                        decorationBox = { inner ->
                            if (query.value.isEmpty()) {
                                androidx.compose.material3.Text("搜索商品名称", color = Color(0xFF9CA3AF), fontSize = 14.sp)
                            }
                            inner()
                        },
                    )
                    // The clear icon appears only when there is text. Resetting query also resets
                    // the filter to the full list.
                    if (query.value.isNotEmpty()) {
                        androidx.compose.material3.Icon(
                            Iconsax.Outline.CloseCircle,
                            contentDescription = "清除",
                            modifier = Modifier.size(16.dp).clickable { query.value = "" },
                            tint = Color(0xFF9CA3AF),
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))

                // The branches are checked in order and the first match wins. The third branch
                // covers the first frame, before the LaunchedEffect has run fetch and set loading.
                // Once page holds data, a later failure falls through to the old list, not the
                // retry view.
                when {
                    // 拉取失败时单独提示 + 点击重试，不等同于「未绑定」。
                    loading.value && page.value == null -> GoodsSheetHint("加载中...")
                    // This branch shows only when a load has failed and nothing has ever loaded.
                    // Tapping the text calls fetch again.
                    loadFailed.value && page.value == null -> Box(
                        Modifier.fillMaxWidth().weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "加载失败，点击重试",
                            color = Color(0xFFE92817),
                            fontSize = 14.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { fetch() }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        )
                    }
                    page.value == null -> GoodsSheetHint("加载中...")
                    // 未绑定商城店铺（bound=false）：明确提示，而非显示成「无商品」。
                    page.value?.bound == false -> GoodsSheetHint("当前账号未绑定已审核的商城店铺，暂无可关联商品")
                    // A whitespace-only query counts as blank here and in the filter. So with no
                    // goods at all, "   " still shows the no-goods message, not "no match".
                    filtered.isEmpty() -> GoodsSheetHint(
                        if (query.value.isNotBlank()) "未找到匹配的商品" else "暂无可关联的在售商品",
                    )
                    else -> LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                        items(filtered) { c ->
                            GoodsPickerRow(c) {
                                onSelect(c.jumpUrl.ifBlank { "shop://good/${c.id}" }, c.cover, c.title, c.priceCents)
                                onDismiss()
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * This is declared on ColumnScope so weight(1f) can make the hint fill the panel height left below
 * the search row.
 */
@Composable
private fun ColumnScope.GoodsSheetHint(text: String) {
    Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            androidx.compose.material3.Icon(
                Iconsax.Outline.Gallery, contentDescription = null, modifier = Modifier.size(48.dp), tint = Color(0xFFD1D5DB),
            )
            Spacer(Modifier.height(12.dp))
            Text(text, color = Color(0xFF9CA3AF), fontSize = 14.sp)
        }
    }
}

/**
 * Only id, title, cover and priceCents are copied into the card. subtitle, maxPriceCents and
 * soldCount, which the card row reads, take whatever defaults ShopGoodsCard declares.
 */
@Composable
private fun GoodsPickerRow(goods: MyMerchantGoods, onClick: () -> Unit) =
    GoodsPickerRow(ShopGoodsCard(id = goods.id, title = goods.title, cover = goods.cover, priceCents = goods.priceCents), onClick)

@Composable
private fun GoodsPickerRow(card: ShopGoodsCard, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(56.dp).clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFF3F4F6)),
            contentAlignment = Alignment.Center,
        ) {
            // With no cover, the first character of the title is shown instead. An empty or blank
            // title such as " " gives a blank string, so "商" is used.
            if (card.cover.isNotBlank()) {
                coil3.compose.AsyncImage(model = card.cover, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = androidx.compose.ui.layout.ContentScale.Crop)
            } else {
                val initial = card.title.take(1).takeIf { !it.isNullOrBlank() } ?: "商"
                Text(initial, color = Color(0xFF9CA3AF), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // A blank title is replaced by a placeholder so the row never renders empty.
            Text(card.title.ifBlank { "未命名商品" }, color = Color(0xFF1F2937), fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (card.subtitle.isNotBlank()) Text(card.subtitle, color = Color(0xFF9CA3AF), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text("¥" + shopYuan(card.priceCents), color = Color(0xFFE92817), fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // The " 起" suffix marks the price as a starting price when a higher maximum
                // exists. For example, priceCents 1990 with maxPriceCents 2990 shows it, while
                // equal values do not.
                if (card.maxPriceCents > card.priceCents) {
                    Text(" 起", color = Color(0xFF9CA3AF), fontSize = 11.sp, maxLines = 1)
                }
                // The weighted spacer pushes the sold count to the right edge of the price row.
                Spacer(Modifier.weight(1f))
                // The sold count is shown only when it is positive, so zero sales leave the space
                // empty.
                if (card.soldCount > 0) {
                    Text("已售 ${card.soldCount}", color = Color(0xFF9CA3AF), fontSize = 11.sp, maxLines = 1)
                }
            }
        }
    }
}
