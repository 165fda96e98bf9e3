/*
 * Shows a grid of shop goods filtered by category, merchant or keyword, with either a title bar or
 * a search bar above a sort row. The screen model is created per combination of constructor
 * arguments and exposes state flows (goods, sort, keyword, loading flags, hasMore, loaded) that
 * are collected here into Compose state. User actions flow back as calls to setKeyword, setSort
 * and loadMore, while taps on goods or the cart push new screens. ShopSearchTopBar keeps its own
 * editable copy of the keyword and only reports trimmed text on submit, and ShopSortRow renders
 * the fixed option list against the current sort.
 */
package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.ui.guest.GuestAction
import com.telravo.app.core.ui.guest.GuestGate
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopCartButton
import com.telravo.app.features.shop.components.ShopTopBar
import com.telravo.app.features.shop.components.ShopGoodsGridView
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.shop.components.clickableNoRipple
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.arrowLeft2
import io.github.rabehx.iconsax.outline.closeCircle

/**
 * Shop goods list screen (ShopGoodsList).
 *
 * Lists goods by category or merchant, or runs in search mode.
 */
class ShopGoodsListScreen(
    private val categoryId: Long? = null,
    private val merchantId: Long? = null,
    private val keyword: String? = null,
    private val title: String = "",
    private val searchMode: Boolean = false,
) : Screen {

    @Composable
    override fun Content() {
        // The tag joins every constructor input so that different lists get separate screen
        // models. A null id prints as "null" and a null keyword as an empty segment, e.g.
        // categoryId 3 with nothing else gives "list:3:null::false".
        val screenModel = rememberScreenModel(
            tag = "list:$categoryId:$merchantId:${keyword ?: ""}:$searchMode"
        ) {
            ShopGoodsListScreenModel(
                categoryId = categoryId,
                merchantId = merchantId,
                initialKeyword = keyword,
                searchMode = searchMode,
            )
        }
        val goodsList by screenModel.goods.collectAsState()
        val sort by screenModel.sort.collectAsState()
        // This local keyword is the model's live keyword and shadows the constructor property,
        // which is why the search bar below reaches the original through this@ShopGoodsListScreen.
        val keyword by screenModel.keyword.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isLoadingMore by screenModel.isLoadingMore.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        val loaded by screenModel.loaded.collectAsState()
        val navigator = LocalNavigator.currentOrThrow

        // Title: passed title, or a fallback by mode when it is blank
        val displayTitle = title.ifBlank {
            // Branch order matters: search mode wins even when a merchantId is also set, so a
            // merchant search is still titled "搜索".
            when {
                searchMode -> "搜索"
                merchantId != null -> "店铺商品"
                else -> "商品列表"
            }
        }
        // Search mode: show "搜索你想要的商品" while the keyword is blank and nothing
        // has been loaded yet; otherwise show the normal empty text.
        val shouldShowSearchIntroEmpty = searchMode && keyword.isBlank() && !loaded

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ShopColors.pageBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Search mode swaps the title bar for the editable search bar; the sort row and grid
            // are shared by both modes.
            if (searchMode) {
                ShopSearchTopBar(
                    value = keyword,
                    onSubmit = { screenModel.setKeyword(it) },
                    onCancel = { navigator.pop() },
                    autoFocus = this@ShopGoodsListScreen.keyword.isNullOrBlank(),
                )
            } else {
                ShopTopBar(
                    title = displayTitle,
                    onBack = { navigator.pop() },
                    trailing = {
                        // Cart requires login, checked at the moment of tap.
                        ShopCartButton(
                            0,
                            onClick = {
                                if (GuestGate.requireLogin(GuestAction.Order)) {
                                    // The cart is pushed only when requireLogin returns true;
                                    // otherwise nothing is navigated here.
                                    navigator.push(ShopCartScreen())
                                }
                            }
                        )
                    }
                )
            }

            ShopSortRow(
                current = sort,
                onSelect = { screenModel.setSort(it) }
            )

            // weight(1f) gives the grid all height left under the bars, which it needs to scroll
            // and trigger onLoadMore.
            ShopGoodsGridView(
                goods = goodsList,
                isLoading = isLoading,
                isLoadingMore = isLoadingMore,
                hasMore = hasMore,
                onLoadMore = { screenModel.loadMore() },
                onGoodsClick = { goods -> navigator.push(ShopGoodsDetailScreen(goodsId = goods.id)) },
                modifier = Modifier.weight(1f),
                emptyText = when {
                    // Cases are checked in order: search mode with a blank keyword and loaded
                    // still false shows the prompt, a non-blank keyword with no results shows "not
                    // found", and anything else, including a blank search after loaded turns true,
                    // falls to the generic empty text.
                    shouldShowSearchIntroEmpty -> "搜索你想要的商品"
                    keyword.isNotBlank() -> "没有找到相关商品"
                    else -> "暂无商品"
                },
            )
        }
    }
}

/**
 * This list fixes which sorts are offered and their left-to-right order in ShopSortRow.
 */
private val ShopSortOptions = listOf(
    ShopSort.DEFAULT,
    ShopSort.HOT,
    ShopSort.NEW,
    ShopSort.PRICE_ASC,
    ShopSort.PRICE_DESC,
)

/** 搜索框：可自动获取焦点，IME 搜索按钮或“搜索”文字触发提交。 */
@Composable
internal fun ShopSearchTopBar(
    value: String,
    onSubmit: (String) -> Unit,
    onCancel: () -> Unit,
    autoFocus: Boolean = true,
) {
    // remember has no key, so text is seeded from value only on first composition; later changes
    // to value do not overwrite what the user is typing.
    var text by remember { mutableStateOf(value) }
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    // Keyed on Unit, the effect runs once when the bar enters composition, so autoFocus is read
    // only at that moment.
    LaunchedEffect(Unit) { if (autoFocus) focusRequester.requestFocus() }

    // Every submit path goes through here: focus is cleared first, which dismisses the keyboard,
    // and the caller receives the trimmed query, so "  tea " arrives as "tea".
    fun submit(query: String) {
        focusManager.clearFocus()
        onSubmit(query.trim())
    }

    Column(Modifier.fillMaxWidth().background(ShopColors.cardBg)) {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().height(48.dp)
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(38.dp).clickableNoRipple(onCancel),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Iconsax.Outline.arrowLeft2,
                    contentDescription = "返回",
                    modifier = Modifier.size(22.dp),
                    tint = ShopColors.titleText,
                )
            }
            Row(
                modifier = Modifier
                    .weight(1f).height(36.dp)
                    .background(ShopColors.cardBg, RoundedCornerShape(18.dp))
                    .border(1.dp, ShopColors.accentBorder, RoundedCornerShape(18.dp))
                    .padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The field updates only the local text; nothing reaches the caller until an
                // explicit submit from the IME search key, the "搜索" label or the clear button.
                BasicTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.weight(1f).focusRequester(focusRequester).registerImeTapRegion(),
                    textStyle = TextStyle(color = ShopColors.titleText, fontSize = 13.sp),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { submit(text) }),
                    cursorBrush = SolidColor(ShopColors.accent),
                    decorationBox = { inner ->
                        if (text.isEmpty()) Text("搜索商品", color = ShopColors.hintText, fontSize = 13.sp)
                        inner()
                    },
                )
                // The clear button exists only while there is text to clear.
                if (text.isNotEmpty()) {
                    // Clearing both empties the field and submits an empty query at once, so
                    // results reset without a second tap.
                    Box(
                        modifier = Modifier.size(28.dp).clickableNoRipple({ text = ""; submit("") }),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Iconsax.Outline.closeCircle, contentDescription = "清空", modifier = Modifier.size(16.dp), tint = ShopColors.hintText)
                    }
                }
            }
            // Tapping this label submits the current text exactly like the IME search action.
            Text(
                "搜索",
                color = ShopColors.accent, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.clickableNoRipple({ submit(text) }).padding(horizontal = 8.dp, vertical = 6.dp),
            )
            // Cancel calls the same handler as the back arrow.
            Text(
                "取消",
                color = ShopColors.subText, fontSize = 14.sp,
                modifier = Modifier.clickableNoRipple(onCancel).padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }
        // A half-dp divider separates the bar from the sort row below.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(ShopColors.divider))
    }
}

/** 排序条：固定 5 项，选中项高亮。 */
@Composable
internal fun ShopSortRow(current: ShopSort, onSelect: (ShopSort) -> Unit) {
    // Vertical padding adds up to 9dp; each option is spaced 18dp apart.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ShopColors.cardBg)
            .padding(horizontal = 14.dp, vertical = 8.dp + 1.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // remember inside the loop is tied to call position, which stays stable because the option
        // list is fixed.
        ShopSortOptions.forEach { sort ->
            val active = sort == current
            // Passing this source with indication null makes the options clickable without a
            // ripple.
            val interaction = remember { MutableInteractionSource() }
            // Highlighting compares by equality with current, so exactly the matching option is
            // accented; if current is not in the list, none is.
            Text(
                text = sort.label,
                color = if (active) ShopColors.accent else ShopColors.subText,
                fontSize = 13.sp,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.clickable(interactionSource = interaction, indication = null) { onSelect(sort) },
            )
        }
    }
}
