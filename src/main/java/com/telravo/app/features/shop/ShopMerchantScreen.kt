/*
 * Shows one merchant's storefront: a top bar with a report action, a search field, and a staggered
 * goods grid topped by a merchant header. The screen takes all its data from a screen model built
 * for its merchant id. It collects that model's state flows and sends keyword edits, paging and
 * retry back to it. When there is no merchant, nothing is loading and there are no goods, an empty
 * state with a reload action replaces the search field and grid. ShopMerchantHeader draws the logo
 * or a fallback icon, the name, an optional description and a caption whose text depends on the
 * keyword.
 */
package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.features.profile.settings.InformScreen
import com.telravo.app.features.profile.settings.ReportTarget
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopGoodsGridView
import com.telravo.app.features.shop.components.ShopSearchField
import com.telravo.app.features.shop.components.ShopTopBar
import com.telravo.app.features.shop.components.clickableNoRipple
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.more
import io.github.rabehx.iconsax.outline.shop
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.ShopMerchantBrief

/**
 * Each instance is bound to one merchant id, which keys its screen model and fills the report
 * target.
 */
class ShopMerchantScreen(private val merchantId: Long) : Screen {
    @Composable
    override fun Content() {
        // Putting the id in the tag gives each merchant its own model, so id 42 yields tag
        // "merchant:42" and screens for 42 and 43 on the back stack do not share state.
        val model = rememberScreenModel(tag = "merchant:$merchantId") { ShopMerchantScreenModel(merchantId) }
        // Each collected flow triggers recomposition when it changes, so the layout below always
        // reflects the model's latest state.
        val merchant by model.merchant.collectAsState()
        val goods by model.goods.collectAsState()
        val keyword by model.keyword.collectAsState()
        val loading by model.isLoading.collectAsState()
        val loadingMore by model.isLoadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val error by model.errorMessage.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        Column(Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            // The merchant is null until it loads, and orEmpty turns that into an empty string so
            // the blank check below falls back to the default title.
            val merchantTitle = merchant?.shopName.orEmpty()
            ShopTopBar(
                title = merchantTitle.ifBlank { "店铺" },
                onBack = { navigator.pop() },
            ) {
                // Report button opens the inform screen for this merchant
                Box(Modifier.size(40.dp).clickableNoRipple {
                    // The id is passed as a string. The name may be null here if the merchant has
                    // not loaded yet.
                    navigator.push(
                        InformScreen(
                            ReportTarget.ShopMerchant(
                                merchantId.toString(),
                                merchant?.shopName,
                            ),
                        ),
                    )
                }, contentAlignment = Alignment.Center) {
                    Icon(Iconsax.Outline.more, "举报", Modifier.size(22.dp), tint = ShopColors.titleText)
                }
            }
            // The empty state needs all three conditions. While loading, or when goods exist
            // without a merchant, the search field and grid show instead. A blank error falls back
            // to the default message.
            if (merchant == null && !loading && goods.isEmpty()) {
                ShopEmptyState(
                    text = error.ifBlank { "店铺不存在或已停业" },
                    modifier = Modifier.weight(1f),
                    icon = Iconsax.Outline.shop,
                    actionText = "重新加载",
                    onAction = { model.retry() },
                )
            } else {
                // The field shows the model's keyword and sends every edit to setKeyword, so its
                // text only changes when the model emits a new value.
                ShopSearchField(
                    value = keyword,
                    placeholder = "搜索店内商品",
                    onValueChange = { model.setKeyword(it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                )
                // The empty text depends on whether a keyword is set. The header is a FullLine
                // item so it spans every column. headerWhenEmpty keeps it visible when the goods
                // list is empty.
                ShopGoodsGridView(
                    goods = goods,
                    isLoading = loading,
                    isLoadingMore = loadingMore,
                    hasMore = hasMore,
                    onLoadMore = { model.loadMore() },
                    onGoodsClick = { navigator.push(ShopGoodsDetailScreen(it.id)) },
                    modifier = Modifier.weight(1f),
                    emptyText = if (keyword.isBlank()) "该店铺暂无商品" else "没有找到相关商品",
                    header = {
                        item(key = "merchant_head", span = StaggeredGridItemSpan.FullLine) {
                            // A null merchant is passed through, and the header then draws
                            // nothing.
                            ShopMerchantHeader(merchant, keyword)
                        }
                    },
                    headerWhenEmpty = true,
                )
            }
        }
    }
}

/**
 * Renders the merchant summary card used as the grid header. The keyword only changes the caption
 * at the bottom.
 */
@Composable
fun ShopMerchantHeader(merchant: ShopMerchantBrief?, keyword: String = "") {
    // Returning early leaves the header item with no content until the merchant is available.
    if (merchant == null) return
    // Modifier order matters: the bottom padding comes before the background, leaving a 4dp gap in
    // page colour under the card, and the later padding insets the content inside the card colour.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp)
            .background(ShopColors.cardBg)
            .padding(horizontal = 14.dp, vertical = 14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank logo gets a placeholder of the same 46dp circle, so the name column lines up
            // either way.
            if (merchant.shopLogo.isNotBlank()) {
                AsyncImage(
                    model = merchant.shopLogo,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(46.dp)
                        .background(ShopColors.tagBg, CircleShape)
                )
            } else {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .background(ShopColors.tagBg, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Iconsax.Outline.shop,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = ShopColors.hintText
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // The weight gives the text column the remaining row width, which lets the one-line
            // name ellipsize instead of pushing past the edge.
            Column(Modifier.weight(1f)) {
                Text(
                    text = merchant.shopName.ifBlank { "店铺" },
                    color = ShopColors.titleText,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The description and its spacer are skipped together when it is blank, so no
                // empty gap is left under the name.
                if (merchant.shopDesc.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = merchant.shopDesc,
                        color = ShopColors.subText,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 17.sp
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(
            text = if (keyword.isNotBlank()) "搜索结果" else "全部商品",
            color = ShopColors.titleText,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
