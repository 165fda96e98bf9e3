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
        // The tag holds every constructor argument, so each distinct list or search gets its own
        // screen model. A null keyword becomes "", so null and empty share one model: categoryId 3
        // alone gives "list:3:null::false".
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
        // This local keyword is the live search text and shadows the constructor's initial
        // keyword, which is why the search bar below reaches the constructor value through
        // this@ShopGoodsListScreen.
        val keyword by screenModel.keyword.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isLoadingMore by screenModel.isLoadingMore.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        val loaded by screenModel.loaded.collectAsState()
        val navigator = LocalNavigator.currentOrThrow

        // Title: passed title, or a fallback by mode when it is blank
        val displayTitle = title.ifBlank {
            // Search mode wins over merchantId when both are set.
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
            if (searchMode) {
                // isPlain follows the keyword the screen was opened with, not the text typed
                // since.
                ShopSearchTopBar(
                    keyword = keyword,
                    onKeywordChange = { screenModel.setKeyword(it) },
                    onBack = { navigator.pop() },
                    isPlain = this@ShopGoodsListScreen.keyword.isNullOrBlank(),
                )
            } else {
                ShopTopBar(
                    title = displayTitle,
                    onBack = { navigator.pop() },
                    rightActionSlot = {
                        // Cart requires login, checked at the moment of tap.
                        ShopCartButton(
                            0,
                            onClick = {
                                if (GuestGate.requireLogin(GuestAction.Order)) {
                                    // The cart screen is pushed only when requireLogin returns
                                    // true.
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

            // weight(1f) lets the grid fill the height left below the top bar and sort row.
            ShopGoodsGridView(
                goodsList = goodsList,
                isLoading = isLoading,
                isLoadingMore = isLoadingMore,
                hasMore = hasMore,
                onLoadMore = { screenModel.loadMore() },
                onGoodsClick = { goods -> navigator.push(ShopGoodsDetailScreen(goodsId = goods.id)) },
                modifier = Modifier.weight(1f),
                emptyText = when {
                    // This check must come before the keyword check, so a search screen opened
                    // blank shows the prompt rather than "no results".
                    shouldShowSearchIntroEmpty -> "搜索你想要的商品"
                    keyword.isNotBlank() -> "没有找到相关商品"
                    else -> "暂无商品"
                },
            )
        }
    }
}
