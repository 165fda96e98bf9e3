/*
 * Renders the detail page for one shop goods item and routes the user's taps into the cart,
 * ordering, sharing, reporting and merchant flows. The screen reads detail, selected SKU,
 * quantity, comments, loading and error state from a screen model keyed by the goods id, and the
 * composables below only draw what they are given and report taps back. One optional state, the
 * sheet action, drives a shared bottom sheet for browsing specs, adding to cart and buying now.
 * Its confirm button checks stock again, then adds to cart, opens order confirmation, or raises
 * the teen-mode dialog. The bottom bar, share payload and action buttons all take their
 * availability from the stock of the currently selected SKU.
 */
package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.teen.TeenModeBlockDialog
import com.telravo.app.core.teen.TeenModeGuard
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.guest.GuestAction
import com.telravo.app.core.ui.guest.GuestGate
import com.telravo.app.features.chat.productshare.ShareProductScreen
import com.telravo.app.features.profile.settings.InformScreen
import com.telravo.app.features.profile.settings.ReportTarget
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopDetailBlocks
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopImageGallery
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar
import com.telravo.app.features.shop.components.clickableNoRipple
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.More
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import coil3.compose.AsyncImage
import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.MineApi
import com.telravo.app.api.model.ShopComment
import com.telravo.app.api.model.ShopGoodsDetail
import com.telravo.app.api.model.ShopSku
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.features.chat.productshare.ProductSharePayload
import com.telravo.app.features.shop.components.ShopCommentItem
import com.telravo.app.features.shop.components.ShopPriceText
import com.telravo.app.features.shop.components.ShopStarRating
import com.telravo.app.features.shop.components.ShopQuantityStepper
import io.github.rabehx.iconsax.outline.arrowRight2
import io.github.rabehx.iconsax.outline.share
import io.github.rabehx.iconsax.outline.shop
import io.github.rabehx.iconsax.outline.ticket
import io.github.rabehx.iconsax.outline.support

/**
 * 商品详情页：先展示商品要素，再补充评价与图文。
 */
class ShopGoodsDetailScreen(private val goodsId: Long) : Screen {

    @Composable
    override fun Content() {
        // The tag includes the goods id, so each product gets its own screen model, and returning
        // to the same product reuses the model that already holds its loaded state.
        val model = rememberScreenModel(tag = "goods:$goodsId") { ShopGoodsDetailScreenModel(goodsId) }
        // Each collected flow is read through a delegated property, so any change to detail,
        // selection, quantity, comments, loading or error recomposes this content.
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val detail by model.detail.collectAsState()
        val selectedSkuId by model.selectedSkuId.collectAsState()
        val quantity by model.quantity.collectAsState()
        val comments by model.comments.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val errorMessage by model.errorMessage.collectAsState()

        // 规格浮层状态：null 表示未展开
        var sheetAction by remember { mutableStateOf<SkuSheetAction?>(null) }
        // Set only by the buy-now confirm path when teen mode blocks purchase, and cleared by the
        // dialog's dismiss.
        var showTeenDialog by remember { mutableStateOf(false) }
        // Recomputed on every recomposition. It is null while detail is null, when there are no
        // SKUs, or when the selected id matches none of them, and everything below then treats the
        // item as out of stock.
        val currentSku = detail?.skus?.firstOrNull { it.id == selectedSkuId }

        // The Box stacks the page column, the SKU sheet and the teen dialog in that order, so
        // later children draw above earlier ones.
        Box(modifier = Modifier.fillMaxSize().background(ShopColors.pageBg)) {

            Column(modifier = Modifier.fillMaxSize()) {
                ShopTopBar(
                    title = "商品详情",
                    onBack = { navigator.pop() },
                    trailing = {
                        Box(
                            modifier = Modifier.size(40.dp).clickableNoRipple {
                                // Falls back to the constructor id when detail has not loaded or
                                // carries a non-positive id, so the report screen always receives
                                // some product id.
                                val productId = detail?.id?.takeIf { it > 0 } ?: goodsId
                                navigator.push(InformScreen(ReportTarget.ShopGoods(productId.toString(), detail?.title)))
                            },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The "more" icon doubles as the report entry. Its content description
                            // names that action for accessibility.
                            Icon(Iconsax.Outline.More, contentDescription = "举报", modifier = Modifier.size(22.dp), tint = ShopColors.titleText)
                        }
                    }
                )

                // The let block ends in the bottom bar call, which returns Unit rather than null,
                // so the loading and error branch after the elvis runs only when detail itself is
                // null.
                detail?.let { d ->
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        // Every item has a fixed key, so inserting or removing the conditional
                        // comments item does not shift the identity or scroll state of the items
                        // after it.
                        item(key = "gallery") { ShopImageGallery(images = d.gallery, videoUrl = d.videoUrl) }
                        // The head shows the selected SKU's price, so changing the spec in the
                        // sheet updates the price shown here.
                        item(key = "head") { ShopDetailHead(detail = d, sku = currentSku) }
                        item(key = "specs") {
                            // 规格栏点击仅打开"浏览模式"浮层，不继续下单
                            ShopSpecEntry(d, currentSku) { sheetAction = SkuSheetAction.Browse }
                        }
                        item(key = "merchant") {
                            // Opens the merchant page by the merchant id carried in this detail.
                            ShopMerchantEntry(d) { navigator.push(ShopMerchantScreen(d.merchant.id)) }
                        }
                        // 有评价时才渲染评价预览，避免出现占位评论卡。
                        if (comments.isNotEmpty()) {
                            item(key = "comments") {
                                // Replies open with both the comment id and the comment object, so
                                // the replies screen can show the parent comment without fetching
                                // it again.
                                ShopCommentPreview(
                                    comments = comments,
                                    total = d.ratingCount,
                                    onOpenAll = { navigator.push(ShopGoodsCommentsScreen(d.id)) },
                                    onOpenReplies = { comment -> navigator.push(ShopCommentRepliesScreen(comment.id, comment)) },
                                )
                            }
                        }

                        // A centered divider label that separates the purchase section from the
                        // rich detail content.
                        item(key = "detail_header") {
                            Text(
                                text = "— 商品详情 —",
                                fontSize = 13.sp,
                                color = ShopColors.hintText,
                                modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
                                textAlign = TextAlign.Center,
                            )
                        }
                        // The detail blocks go into a single item rather than one item per block,
                        // so they scroll as one unit.
                        item(key = "detail_blocks") {
                            // 所有图文块统一放在白卡内，详情是一整块阅读区域
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(ShopColors.cardBg)
                                    .padding(horizontal = 14.dp, vertical = 4.dp)
                            ) {
                                ShopDetailBlocks(blocks = d.detailBlocks)
                            }
                        }
                        // Leaves a gap so the last detail block does not touch the bottom bar.
                        item(key = "bottom_gap") { Spacer(modifier = Modifier.height(12.dp)) }
                    }

                    // Sits after the weighted LazyColumn in the Column, so it stays pinned below
                    // the scrolling list. Share passes a lambda, so the payload is built only when
                    // the share screen asks for it. Add-cart and buy-now return early when
                    // GuestGate.requireLogin returns false; otherwise they only open the sheet in
                    // the matching mode.
                    ShopDetailBottomBar(
                        selectedSku = currentSku,
                        serviceAvailable = d.merchant.serviceAvailable,
                        onContact = { openMerchantService(navigator, scope, d.merchant.id) },
                        onShare = {
                            navigator.push(ShareProductScreen(payloadProvider = { buildProductSharePayload(d) }))
                        },
                        onAddCart = {
                            if (!GuestGate.requireLogin(GuestAction.Order)) return@ShopDetailBottomBar
                            // 点加入购物车：先选规格再入车
                            sheetAction = SkuSheetAction.AddToCart
                        },
                        onBuyClick = {
                            if (!GuestGate.requireLogin(GuestAction.Order)) return@ShopDetailBottomBar
                            // 立即购买在这里只要求登录。
                            sheetAction = SkuSheetAction.BuyNow
                        },
                    )
                } ?: if (isLoading) {
                    // Shown only while detail is null and a load is in progress.
                    ShopLoading(modifier = Modifier.weight(1f))
                } else {
                    // A blank error message falls back to the generic failure text. Retry is
                    // delegated to the model, which then drives isLoading and detail again.
                    ShopEmptyState(
                        text = errorMessage.ifBlank { "商品加载失败" },
                        modifier = Modifier.weight(1f),
                        actionText = "重新加载",
                        onAction = { model.retry() },
                    )
                }
            }

            // ---- 统一浮层：浏览规格 / 加购 / 立即购买共用 ----
            sheetAction?.let { action ->
                detail?.let { d ->
                    ShopSkuSheet(
                        skus = d.skus,
                        selectedSkuId = selectedSkuId,
                        quantity = quantity,
                        quantityStock = currentSku?.stock ?: 0,
                        action = action,
                        onSelect = { model.selectSku(it) },
                        onQuantityChange = { model.setQuantity(it) },
                        onDismiss = { sheetAction = null },
                        onConfirm = {
                            val sku = currentSku
                            if (sku == null || sku.stock <= 0) {
                                // Stock is checked against the SKU selected at this recomposition,
                                // not against the sheet rows. When the SKU is out of stock or null
                                // the sheet stays open with a toast, so the user can pick another
                                // spec.
                                AppToast.show("该规格暂时无货")
                                return@ShopSkuSheet
                            }
                            when (action) {
                                // The sheet closes before the add-to-cart call, so the user does
                                // not wait on the network with the sheet open.
                                SkuSheetAction.AddToCart -> {
                                    // 加购：收起浮层并调接口入车，成功后 Toast
                                    sheetAction = null
                                    // The toast lives in the callback given to addToCart, so it
                                    // shows only if the model invokes that callback.
                                    model.addToCart { AppToast.show("已加入购物车") }
                                }
                                SkuSheetAction.BuyNow -> {
                                    // 立即购买：青少年模式阻断时弹窗，否则进入确认订单
                                    if (TeenModeGuard.isBlocked()) {
                                        // The sheet is deliberately left open here, and the dialog
                                        // draws over it. After the dialog closes, the user is back
                                        // at the same selection.
                                        showTeenDialog = true
                                    } else {
                                        sheetAction = null
                                        // The order screen gets the SKU id, quantity and goods id
                                        // captured at confirm time. fromCart is false, which marks
                                        // this as a single-item purchase.
                                        navigator.push(
                                            ShopOrderConfirmScreen(
                                                fromCart = false,
                                                skuId = sku.id,
                                                quantity = quantity,
                                                goodsId = goodsId,
                                            )
                                        )
                                    }
                                }
                                else -> sheetAction = null
                            }
                        }
                    )
                }
            }

            // Declared last in the Box, so it draws above both the page and the SKU sheet.
            if (showTeenDialog) {
                TeenModeBlockDialog(
                    onDismiss = { showTeenDialog = false },
                    action = "购买商品",
                )
            }
        }
    }
}

/**
 * The price block uses the selected SKU, and every price reads as zero when no SKU is selected.
 * The title, subtitle, rating and goods-type tag come from the detail itself.
 */
@Composable
fun ShopDetailHead(detail: ShopGoodsDetail, sku: ShopSku?) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(ShopColors.cardBg)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        // A null SKU prints a zero price rather than hiding the price row.
        val price = sku?.priceCents ?: 0L
        Row(verticalAlignment = Alignment.Bottom) {
            ShopPriceText(priceCents = price, symbolSize = 13, priceSize = 23)
            val original = sku?.originalPriceCents ?: 0L
            // The struck-through original price appears only when it exceeds the current price.
            // For example, price 9900 with original 12900 shows both, while an original of 0 or
            // 9900 hides it.
            if (original > price) {
                Spacer(Modifier.width(8.dp))
                Text(
                    "¥${shopYuan(original)}", fontSize = 12.sp, color = ShopColors.hintText,
                    textDecoration = TextDecoration.LineThrough,
                    modifier = Modifier.padding(bottom = 3.dp)
                )
            }
            // The weighted spacer pushes the sold label to the far right of the price row.
            Spacer(Modifier.weight(1f))
            // When shopSoldLabel returns an empty string, no sold text is drawn.
            val sold = shopSoldLabel(detail.soldCount)
            if (sold.isNotEmpty()) {
                Text(
                    sold, fontSize = 12.sp, color = ShopColors.hintText,
                    modifier = Modifier.padding(bottom = 3.dp)
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            detail.title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            color = ShopColors.titleText, lineHeight = 24.sp
        )
        // A blank subtitle drops both the text and its spacer, so no empty gap is left.
        if (detail.subtitle.isNotBlank()) {
            Spacer(Modifier.height(5.dp))
            Text(
                detail.subtitle, fontSize = 13.sp, color = ShopColors.subText,
                lineHeight = 19.sp
            )
        }
        Spacer(Modifier.height(9.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The rating is passed as a value times ten along with the review count, and
            // ShopStarRating does the display scaling.
            ShopStarRating(ratingX10 = detail.ratingAvgX10, size = 13.dp, count = detail.ratingCount)
            Spacer(Modifier.weight(1f))
            // Virtual goods show a delivery tag with an icon, "auto" for automatic delivery and
            // anything else for merchant delivery. Physical goods show a plain tag.
            if (detail.isVirtual) {
                ShopTag(
                    if (detail.virtualDeliverMode == "auto") "自动发货" else "商家发货",
                    withIcon = true
                )
            } else {
                ShopTag("实物商品")
            }
        }
    }
}

/**
 * A small pill label. The ticket icon is drawn only when withIcon is true, and it is followed by a
 * 3 dp gap.
 */
@Composable
private fun ShopTag(text: String, withIcon: Boolean = false) {
    Row(
        Modifier
            .background(ShopColors.accentSoft, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        if (withIcon) {
            Icon(
                Iconsax.Outline.ticket, null, modifier = Modifier.size(11.dp), tint = ShopColors.accent
            )
            Spacer(Modifier.width(3.dp))
        }
        Text(text, fontSize = 11.sp, color = ShopColors.accent)
    }
}

/** 规格 / 运费 / 限购 / 库存 摘要行。 */
@Composable
fun ShopSpecEntry(detail: ShopGoodsDetail, selectedSku: ShopSku?, onClick: () -> Unit) {
    // The top padding comes before the background, so the 8 dp gap above the card shows the page
    // color and separates the cards.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(ShopColors.cardBg)
    ) {
        // The "choose" hint and the click handler are attached only when there is more than one
        // SKU. With a single SKU the row is static, and with no selection or a blank spec name it
        // reads as the default spec.
        ShopInfoRow(
            "规格", selectedSku?.specName.orEmpty().ifBlank { "默认规格" },
            trailing = if (detail.skus.size > 1) "选择" else null, onClick = if (detail.skus.size > 1) onClick else null
        )
        if (!detail.isVirtual) {
            // A freight of zero or less means free shipping. Otherwise a positive threshold adds
            // the free-shipping condition, for example freight 800 with threshold 9900 shows both
            // amounts. Without a threshold only the freight is shown.
            val freight = when {
                detail.freightCents <= 0L -> "包邮"
                detail.freeShippingThresholdCents > 0L ->
                    "¥${shopYuan(detail.freightCents)}（满 ¥${shopYuan(detail.freeShippingThresholdCents)} 包邮）"
                else -> "¥${shopYuan(detail.freightCents)}"
            }
            // Virtual goods skip the freight row entirely.
            ShopInfoRow("运费", freight)
        }
        // A limit of zero or less means no per-user limit, and the row is hidden.
        if (detail.limitPerUser > 0) {
            ShopInfoRow("限购", "每人限购 ${detail.limitPerUser} 件")
        }
        // The stock row appears only when a SKU is selected. Stock from 1 to 9 is highlighted in
        // the accent color, for example 5, while 0 and 10 or more are not.
        if (selectedSku != null) ShopInfoRow("库存", shopStockLabel(selectedSku.stock), highlight = selectedSku.stock in 1..9)
    }
}

/**
 * A label and value row with an optional accent hint and arrow. It is clickable only when onClick
 * is given.
 */
@Composable
private fun ShopInfoRow(
    label: String, value: String, trailing: String? = null, highlight: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    // Clickable is applied before padding, so the padded area is part of the tap target too.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickableNoRipple(onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, fontSize = 13.sp, color = ShopColors.hintText)
        Spacer(Modifier.width(12.dp))
        // The value takes the remaining width and ellipsizes to one line, so a long spec name
        // cannot push the trailing hint off the row.
        Text(
            value, fontSize = 13.sp, color = if (highlight) ShopColors.accent else ShopColors.titleText,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        if (trailing != null) {
            Text(trailing, fontSize = 13.sp, color = ShopColors.accent)
            Icon(
                Iconsax.Outline.arrowRight2, null, modifier = Modifier.size(14.dp),
                tint = ShopColors.accent
            )
        }
    }
}

/**
 * The whole merchant row is one tap target that runs onClick.
 */
@Composable
fun ShopMerchantEntry(detail: ShopGoodsDetail, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(ShopColors.cardBg)
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickableNoRipple(onClick)
                .padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            val logo = detail.merchant.shopLogo
            // A blank logo URL shows a store icon on the same circular background instead of
            // loading an image.
            if (logo.isNotBlank()) {
                AsyncImage(
                    model = logo, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(34.dp)
                        .background(ShopColors.tagBg, CircleShape)
                )
            } else {
                Box(
                    Modifier
                        .size(34.dp)
                        .background(ShopColors.tagBg, CircleShape), contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Iconsax.Outline.shop, null, modifier = Modifier.size(18.dp),
                        tint = ShopColors.hintText
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // A blank shop name falls back to a generic label. The description line and its
                // spacer appear only when the description is non-blank.
                Text(
                    detail.merchant.shopName.ifBlank { "店铺" }, fontSize = 14.sp,
                    fontWeight = FontWeight.Medium, color = ShopColors.titleText,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                if (detail.merchant.shopDesc.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        detail.merchant.shopDesc, fontSize = 12.sp, color = ShopColors.hintText,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // A fixed "enter shop" hint with an arrow sits at the row's trailing edge.
            Text("进入店铺", fontSize = 12.sp, color = ShopColors.subText)
            Icon(
                Iconsax.Outline.arrowRight2, null, modifier = Modifier.size(14.dp),
                tint = ShopColors.subText
            )
        }
    }
}

/** 详情页评论预览：最多显示前 3 条。 */
@Composable
fun ShopCommentPreview(
    comments: List<ShopComment>, total: Int, onOpenAll: () -> Unit,
    onOpenReplies: (ShopComment) -> Unit
) {
    // The caller renders this only when comments are non-empty, so the header always has at least
    // one item below it.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(ShopColors.cardBg)
    ) {
        // The entire header row opens the full comment list, not just the "all reviews" text.
        Row(
            Modifier
                .fillMaxWidth()
                .clickableNoRipple(onOpenAll)
                .padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "商品评价", fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                color = ShopColors.titleText
            )
            // The count comes from the detail's rating count, not from the size of the comment
            // list, and it is hidden when zero or negative.
            if (total > 0) {
                Spacer(Modifier.width(6.dp))
                Text("$total 条", fontSize = 12.sp, color = ShopColors.hintText)
            }
            Spacer(Modifier.weight(1f))
            Text("全部评价", fontSize = 12.sp, color = ShopColors.subText)
            Icon(
                Iconsax.Outline.arrowRight2, null, modifier = Modifier.size(14.dp),
                tint = ShopColors.subText
            )
        }
        // Only the first three comments are drawn in compact form, and each can open its replies.
        comments.take(3).forEach { c ->
            ShopCommentItem(c, compact = true, onOpenReplies = onOpenReplies)
        }
    }
}

/**
 * Stateless: the selection, quantity and stock limit all come from the caller, and every change
 * goes back through onSelect and onQuantityChange. The caller decides what confirm does for each
 * action.
 */
@Composable
internal fun ShopSkuSheet(skus: List<ShopSku>, selectedSkuId: Long, quantity: Int, quantityStock: Int, action: SkuSheetAction, onSelect: (Long) -> Unit, onQuantityChange: (Int) -> Unit, onDismiss: () -> Unit, onConfirm: () -> Unit, ) {
    // The content lambda receives a dismiss function from AppBottomSheet, and browse mode calls it
    // after a spec is picked.
    AppBottomSheet(
        title = "选择规格", onDismiss = onDismiss,
    ) { dismiss ->
        Column(Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)) {
            // Tapping a spec selects it. In browse mode the sheet also closes at once; otherwise it
            // stays open so the quantity and confirm controls below act on the newly selected SKU.
            skus.forEach { sku ->
                val picked = sku.id == selectedSkuId
                // The picked row gets the soft accent background. Out-of-stock rows stay
                // selectable, so the stock check happens on confirm.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .background(
                            if (picked) ShopColors.accentSoft else ShopColors.cardBg, RoundedCornerShape(8.dp)
                        )
                        .clickableNoRipple {
                            onSelect(sku.id)
                            if (action == SkuSheetAction.Browse) dismiss()
                        }
                        .padding(horizontal = 12.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        sku.specName.ifBlank { "默认规格" }, fontSize = 14.sp,
                        color = ShopColors.titleText, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    ShopPriceText(sku.priceCents, symbolSize = 10, priceSize = 15)
                    Spacer(Modifier.width(10.dp))
                    // Stock of zero or less shows the no-stock label in the accent color instead
                    // of a count.
                    Text(
                        if (sku.stock > 0) "库存 ${sku.stock}" else "无货", fontSize = 12.sp,
                        color = if (sku.stock > 0) ShopColors.hintText else ShopColors.accent
                    )
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "购买数量", fontSize = 14.sp, color = ShopColors.titleText,
                    modifier = Modifier.weight(1f)
                )
                // The maximum and enabled state follow the stock of the parent's current SKU, so
                // picking a different spec changes the stepper's bounds. The quantity itself is
                // not reset here.
                ShopQuantityStepper(
                    quantity = quantity, enabled = quantityStock > 0, max = quantityStock,
                    onChange = onQuantityChange
                )
            }
            Spacer(Modifier.height(14.dp))
            // The label comes from the action, and the button is disabled when the selected SKU
            // has no stock.
            ShopActionButton(
                text = action.confirmText, filled = true, onClick = onConfirm,
                enabled = quantityStock > 0, modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * A 48 by 46 dp icon-and-label button. A remote icon URL, when given, replaces the built-in
 * vector.
 */
@Composable
private fun ShopMiniActionButton(
    icon: ImageVector, label: String, onClick: () -> Unit, iconUrl: String? = null
) {
    Column(
        Modifier
            .width(48.dp)
            .height(46.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickableNoRipple(onClick),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
    ) {
        // 自定义图标加载失败时回退内置 Iconsax 图标
        var loadFailed by remember(iconUrl) { mutableStateOf(false) }
        // Because the failure flag is remembered with iconUrl as its key, a new URL clears an
        // earlier failure and gets its own load attempt.
        if (iconUrl != null && !loadFailed) {
            AsyncImage(
                model = iconUrl, contentDescription = label,
                modifier = Modifier.size(21.dp), onError = { loadFailed = true },
            )
        } else {
            Icon(icon, label, modifier = Modifier.size(21.dp), tint = ShopColors.accent)
        }
        Spacer(Modifier.height(3.dp))
        // The label is limited to one line to fit the fixed 48 dp width.
        Text(label, fontSize = 11.sp, color = ShopColors.titleText, maxLines = 1)
    }
}

/** 只接受 http(s) 作为图标 URL；其它脏数据回退内置 Iconsax。 */
private fun String?.validIconUrl(): String? =
    this?.trim().orEmpty().takeIf { it.startsWith("http://") || it.startsWith("https://") }

/** 详情页底栏：客服 / 分享 + 加入购物车 + 立即购买。 */
@Composable
fun ShopDetailBottomBar(
    selectedSku: ShopSku?, serviceAvailable: Boolean, onContact: () -> Unit, onShare: () -> Unit,
    onAddCart: () -> Unit, onBuyClick: () -> Unit
) {
    // Availability depends only on the selected SKU's stock. With no SKU selected the bar behaves
    // as sold out.
    val available = (selectedSku?.stock ?: 0) > 0
    // 客服/分享图标取自系统设置中的 shopIcons
    val shopIcons = AppConfigApi.cachedSettingsFlow.collectAsState().value.shopIcons
    // The thin box at the top acts as a hairline divider above the bar.
    Column(Modifier
        .fillMaxWidth()
        .background(ShopColors.cardBg)) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(ShopColors.divider)
        )
        // navigationBarsPadding keeps the buttons above the system navigation bar.
        Row(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            // The customer-service button appears only when the merchant has service available.
            // Share is always shown.
            if (serviceAvailable) {
                // Each custom icon URL passes through validIconUrl, so anything that is not http
                // or https falls back to the built-in icon.
                ShopMiniActionButton(Iconsax.Outline.support, "客服", onContact, shopIcons.detailService.validIconUrl())
            }
            ShopMiniActionButton(Iconsax.Outline.share, "分享", onShare, shopIcons.detailShare.validIconUrl())
            Spacer(Modifier.width(8.dp))
            // When the SKU is unavailable the add-to-cart button and its spacer are removed, and
            // the buy button takes all the remaining width.
            if (available) {
                ShopActionButton(
                    text = "加入购物车", filled = false, onClick = onAddCart,
                    modifier = Modifier.weight(1f), fontSize = 14, horizontalPadding = 8.dp
                )
                Spacer(Modifier.width(8.dp))
            }
            // When unavailable, the buy button is drawn in its disabled style instead of being
            // removed.
            ShopActionButton(
                text = "立即购买", filled = available, onClick = {
                    if (available) onBuyClick() else AppToast.show("该规格暂时无货")
                }, enabled = available, modifier = Modifier.weight(1f), fontSize = 14, horizontalPadding = 8.dp
            )
        }
    }
}

/** Builds a product share payload from the goods detail. */
fun buildProductSharePayload(detail: ShopGoodsDetail): ProductSharePayload {
    // The share price is a range over all SKU prices, not the selected one. For example, prices
    // 1990 and 2990 give shopPriceLabel(1990, 2990), and no SKUs give an empty price.
    val prices = detail.skus.map { it.priceCents }
    val min = prices.minOrNull() ?: 0L
    val max = prices.maxOrNull() ?: 0L
    val price = if (prices.isEmpty()) "" else "¥${shopPriceLabel(min, max)}"
    // Any exception from reading the cached user becomes null, so sharing still works and the
    // nickname and avatar fall back to empty strings.
    val me = runCatching { MineApi.getCachedLocalUser() }.getOrNull()
    return ProductSharePayload(
        productId = detail.id.toString(), productName = detail.title, productImage = detail.cover, productPrice = price,
        senderUserID = AccountManager.currentServerUserId,
        senderNickname = me?.nickname ?: "", senderFaceURL = me?.portrait ?: ""
    )
}

/**
 * Disabled overrides filled: it uses a grey background with white text and has no border and no
 * click handler.
 */
@Composable
private fun ShopActionButton(
    text: String, filled: Boolean, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier,
    fontSize: Int = 15, horizontalPadding: Dp = 22.dp,
) {
    // For example, an enabled outlined button has a white background with accent text and an
    // accent border, while an enabled filled button has an accent background with white text.
    val bg = when {
        !enabled -> ShopColors.starEmpty
        filled -> ShopColors.accent
        else -> Color.White
    }
    val fg = when {
        !enabled -> Color.White
        filled -> Color.White
        else -> ShopColors.accent
    }
    val shape = RoundedCornerShape(22.dp)
    Box(
        modifier = modifier
            .height(44.dp)
            .background(bg, shape)
            .then(if (enabled && !filled) Modifier.border(1.dp, ShopColors.accent, shape) else Modifier)
            .then(if (enabled) Modifier.clickableNoRipple(onClick) else Modifier)
            .padding(horizontal = horizontalPadding), contentAlignment = Alignment.Center
    ) {
        // The text is limited to one line with an ellipsis, so narrow weighted buttons keep a
        // fixed 44 dp height.
        Text(
            text, fontSize = fontSize.sp, color = fg, fontWeight = FontWeight.Medium, maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
