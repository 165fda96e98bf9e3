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

/**
 * 商品详情页：先展示商品要素，再补充评价与图文。
 */
class ShopGoodsDetailScreen(private val goodsId: Long) : Screen {

    @Composable
    override fun Content() {
        // The tag includes goodsId, so detail screens for different goods each keep their own
        // model and state.
        val model = rememberScreenModel(tag = "goods:$goodsId") { ShopGoodsDetailScreenModel(goodsId) }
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
        var showTeenDialog by remember { mutableStateOf(false) }
        // Null until detail loads or when the selected id matches no SKU. In that case the sheet
        // gets a max stock of 0 and confirming shows the out-of-stock toast.
        val currentSku = detail?.skus?.firstOrNull { it.id == selectedSkuId }

        Box(modifier = Modifier.fillMaxSize().background(ShopColors.pageBg)) {

            Column(modifier = Modifier.fillMaxSize()) {
                ShopTopBar(
                    title = "商品详情",
                    onBack = { navigator.pop() },
                    trailing = {
                        Box(
                            modifier = Modifier.size(40.dp).clickableNoRipple {
                                // Falls back to the screen's goodsId when the detail is not loaded
                                // or its id is not positive. This lets a report still be filed
                                // from the error state.
                                val productId = detail?.id?.takeIf { it > 0 } ?: goodsId
                                navigator.push(InformScreen(ReportTarget.ShopGoods(productId.toString(), detail?.title)))
                            },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Iconsax.Outline.More, contentDescription = "举报", modifier = Modifier.size(22.dp), tint = ShopColors.titleText)
                        }
                    }
                )

                // Loaded detail takes precedence: the spinner shows only while nothing is loaded
                // yet, and the empty state with retry shows only when loading has finished without
                // a detail. A reload of an existing detail keeps the old content visible.
                detail?.let { d ->
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        // Fixed keys let the list keep each section's scroll position and state
                        // when the comments item appears or disappears.
                        item(key = "gallery") { ShopImageGallery(urls = d.gallery, videoUrl = d.videoUrl) }
                        item(key = "head") { ShopDetailHead(detail = d, currentSku = currentSku) }
                        item(key = "specs") {
                            // 规格栏点击仅打开"浏览模式"浮层，不继续下单
                            ShopSpecEntry(d, currentSku) { sheetAction = SkuSheetAction.Browse }
                        }
                        item(key = "merchant") {
                            // The shop is opened by the merchant id from the loaded detail.
                            ShopMerchantEntry(d) { navigator.push(ShopMerchantScreen(d.merchant.id)) }
                        }
                        // 有评价时才渲染评价预览，避免出现占位评论卡。
                        if (comments.isNotEmpty()) {
                            item(key = "comments") {
                                ShopCommentPreview(
                                    comments = comments,
                                    totalCount = d.ratingCount,
                                    onViewAll = { navigator.push(ShopGoodsCommentsScreen(d.id)) },
                                    onViewReplies = { comment -> navigator.push(ShopCommentRepliesScreen(comment.id, comment)) },
                                )
                            }
                        }

                        item(key = "detail_header") {
                            Text(
                                text = "— 商品详情 —",
                                fontSize = 13.sp,
                                color = ShopColors.mutedText,
                                modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
                                textAlign = TextAlign.Center,
                            )
                        }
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
                        item(key = "bottom_gap") { Spacer(modifier = Modifier.height(12.dp)) }
                    }

                    // Add-to-cart and buy-now check login before opening the sheet. The spec entry
                    // opens browse mode with no login check.
                    ShopDetailBottomBar(
                        currentSku = currentSku,
                        serviceAvailable = d.merchant.serviceAvailable,
                        onServiceClick = { openMerchantService(navigator, scope, d.merchant.id) },
                        onShareClick = {
                            navigator.push(ShareProductScreen(productDataProvider = { buildProductSharePayload(d) }))
                        },
                        onAddToCart = {
                            if (!GuestGate.requireLogin(GuestAction.Order)) return@ShopDetailBottomBar
                            // 点加入购物车：先选规格再入车
                            sheetAction = SkuSheetAction.AddToCart
                        },
                        onBuyNow = {
                            if (!GuestGate.requireLogin(GuestAction.Order)) return@ShopDetailBottomBar
                            // 立即购买在这里只要求登录。
                            sheetAction = SkuSheetAction.BuyNow
                        },
                    )
                } ?: if (isLoading) {
                    ShopLoading(modifier = Modifier.weight(1f))
                } else {
                    // A blank error message falls back to the generic load-failure title.
                    ShopEmptyState(
                        title = errorMessage.ifBlank { "商品加载失败" },
                        modifier = Modifier.weight(1f),
                        actionLabel = "重新加载",
                        onAction = { model.retry() },
                    )
                }
            }

            // ---- 统一浮层：浏览规格 / 加购 / 立即购买共用 ----
            sheetAction?.let { action ->
                detail?.let { d ->
                    ShopSkuSheet(
                        skuOptions = d.skus,
                        selectedSkuId = selectedSkuId,
                        quantity = quantity,
                        maxStock = currentSku?.stock ?: 0,
                        action = action,
                        onSelectSku = { model.selectSku(it) },
                        onQuantityChange = { model.setQuantity(it) },
                        onDismiss = { sheetAction = null },
                        onConfirm = {
                            val sku = currentSku
                            if (sku == null || sku.stock <= 0) {
                                // This check runs for every sheet action, including browse mode.
                                // The sheet stays open so another SKU can be picked.
                                AppToast.show("该规格暂时无货")
                                return@ShopSkuSheet
                            }
                            when (action) {
                                SkuSheetAction.AddToCart -> {
                                    // 加购：收起浮层并调接口入车，成功后 Toast
                                    sheetAction = null
                                    // The sheet is closed before the request starts. The toast
                                    // appears only through the success callback, so a failed add
                                    // shows nothing here.
                                    model.addToCart { AppToast.show("已加入购物车") }
                                }
                                SkuSheetAction.BuyNow -> {
                                    // 立即购买：青少年模式阻断时弹窗，否则进入确认订单
                                    if (TeenModeGuard.isBlocked()) {
                                        // The sheet stays open while the teen-mode dialog is
                                        // shown, so dismissing the dialog returns to the same
                                        // selection.
                                        showTeenDialog = true
                                    } else {
                                        sheetAction = null
                                        // Quantity comes from the model's current state, not from
                                        // the sheet. The product id is the screen's goodsId rather
                                        // than the loaded detail's id.
                                        navigator.push(
                                            ShopOrderConfirmScreen(
                                                fromCart = false,
                                                skuId = sku.id,
                                                quantity = quantity,
                                                productId = goodsId,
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

            // Declared after the sheet inside the same Box, so the dialog draws above it.
            if (showTeenDialog) {
                TeenModeBlockDialog(
                    onDismiss = { showTeenDialog = false },
                    actionName = "购买商品",
                )
            }
        }
    }
}
