/*
 * Builds the page where a user files an after-sale request (refund only, or return and refund) for
 * one sub-order. Content gets a screen model keyed by the sub-order and collects four of its state
 * flows. It keeps the form's reason, description, sale type, picker visibility and image list as
 * local remembered state. Each picked photo is added to the image list as a Pending entry and
 * handed to an upload coroutine together with its index. The submit handler blocks submission
 * while any image is Pending or Uploading, and otherwise passes only the images that already have
 * URLs.
 */
package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopPickerHost
import com.telravo.app.features.shop.components.ShopTopBar
import com.telravo.app.features.shop.components.ShopUploadGrid
import com.telravo.app.features.shop.components.ShopUploadImage
import com.telravo.app.features.shop.components.clickableNoRipple

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.messageText
import io.github.rabehx.iconsax.outline.refresh

import kotlinx.coroutines.launch

/** 申请售后（退款/退货）页：交易卡 + 原因 ChipRow + 多行说明。 */
class ShopAfterSaleApplyScreen(
    internal val subOrderId: Long,
    private val orderId: Long,
) : Screen {
    /**
     * Shows one of three bodies under the top bar: a spinner while the first load runs, the form
     * once a sub-order exists, or an empty state with a retry button in every other case.
     */
    @Composable
    override fun Content() {
        // The tag includes subOrderId, so requests for two different sub-orders get separate model
        // instances. The factory receives both ids, and only subOrderId takes part in the tag.
        val model = rememberScreenModel(tag = "shop_after_sale_apply:$subOrderId") {
            ShopAfterSaleApplyScreenModel(subOrderId, orderId)
        }
        // Each collected flow triggers recomposition when it changes. The branch below depends on
        // both subOrder and isLoading.
        val subOrder by model.subOrder.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val errorMessage by model.errorMessage.collectAsState()
        val submitting by model.submitting.collectAsState()
        // currentOrThrow throws if this screen is composed outside a Voyager navigator.
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()

        // Reason starts blank and the submit handler refuses a blank reason, so the user must tap
        // a chip before anything is sent. Description may stay empty.
        var reason by remember { mutableStateOf("") }
        var description by remember { mutableStateOf("") }
        /** 是否展示图片选择器浮层。 */
        var showPicker by remember { mutableStateOf(false) }
        /** 已选图片列表（最多 9 张）。 */
        val images = remember { mutableStateListOf<ShopUploadImage>() }
        /** 售后类型：仅退款 / 退货退款。 */
        var saleType by remember { mutableStateOf("refund_only") }

        // Recomputed on every recomposition from the current images. Only entries whose urlOrNull
        // is non-null are kept. For example, with three images of which one is still uploading,
        // this yields two URLs.
        val doneUrls = images.mapNotNull { it.urlOrNull }
        // Both Pending and Uploading count as in progress. Images in any other state do not block
        // submission, and they add to doneUrls only if they expose a URL.
        val uploading = images.any { it is ShopUploadImage.Uploading || it is ShopUploadImage.Pending }
        // Remembered per navigator so the top bar receives the same lambda across recompositions.
        val onBack: () -> Unit = remember(navigator) { { navigator.pop() } }

        Box(modifier = Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            Column(modifier = Modifier.fillMaxSize()) {
                // The contact entry refers to the parent orderId with refType "order", not to the
                // sub-order being refunded.
                val onContact = remember(navigator, scope, orderId) {
                    { openMerchantService(navigator, scope, refType = "order", refId = orderId) }
                }
                ShopTopBar(
                    title = "申请退款",
                    onBack = onBack,
                    trailing = {
                        // 顶栏联系客服入口
                        Box(
                            modifier = Modifier.size(40.dp).clickableNoRipple(onContact),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Iconsax.Outline.messageText,
                                contentDescription = "联系客服",
                                modifier = Modifier.size(22.dp),
                                tint = ShopColors.titleText,
                            )
                        }
                    },
                )
                // Branch order matters. The spinner shows only while loading with no data yet, so
                // a refresh that already has a sub-order keeps the form on screen. Loading that
                // ends with a null sub-order falls through to the else branch.
                when {
                    isLoading && subOrder == null -> ShopLoading(modifier = Modifier.weight(1f))

                    subOrder != null -> {
                        // subOrder is a delegated property, so Kotlin cannot smart-cast it after
                        // the null check. requireNotNull reads it again as non-null.
                        val order = requireNotNull(subOrder)
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 10.dp, vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // 顶部退款金额卡
                            ShopTradeCard {
                                Text(text = "退款金额", color = ShopColors.hintText, fontSize = 13.sp)
                                Spacer(modifier = Modifier.height(6.dp))
                                // The amount comes from the sub-order in cents and is only
                                // displayed. The user has no way to change it here.
                                Text(
                                    text = "¥" + shopYuan(order.amountCents),
                                    color = ShopColors.accent,
                                    fontSize = 26.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                Spacer(modifier = Modifier.height(6.dp))
                                Text(
                                    text = "退款金额由平台按该笔订单实付原路退回，不支持修改。",
                                    color = ShopColors.hintText,
                                    fontSize = 11.sp,
                                )
                            }

                            // 售后类型：未发货（无 shipTime）时退货退款置灰，并在副标题提示。
                            val canReturn = !order.shipTime.isNullOrBlank()
                            // canReturn is false when shipTime is null, empty or whitespace, which
                            // disables the return-and-refund option below. Refund only always
                            // stays selectable.
                            ShopTradeCard {
                                Text(text = "售后类型", color = ShopColors.titleText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                Spacer(modifier = Modifier.height(8.dp))
                                // The selection is stored as the string codes "refund_only" or
                                // "return_refund", and that string is what submitAfterSale
                                // receives.
                                ShopSaleTypeOption(
                                    title = "仅退款",
                                    subtitle = "不用寄回商品，商家同意后直接退款",
                                    selected = saleType == "refund_only",
                                    enabled = true,
                                    onClick = { saleType = "refund_only" },
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                ShopSaleTypeOption(
                                    title = "退货退款",
                                    subtitle = if (canReturn) "商家同意后按地址寄回，商家确认收货后退款" else "商家还未发货，暂时不能选择",
                                    selected = saleType == "return_refund",
                                    enabled = canReturn,
                                    onClick = { saleType = "return_refund" },
                                )
                            }

                            // 退款商品信息
                            ShopTradeCard {
                                Text(text = "退款商品", color = ShopColors.titleText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                // The merchant line is skipped entirely when the name is blank, so
                                // no gap is left.
                                if (order.merchantName.isNotBlank()) {
                                    Spacer(modifier = Modifier.height(2.dp))
                                    Text(text = order.merchantName, color = ShopColors.hintText, fontSize = 11.sp)
                                }
                                // One row per item of the sub-order, each with a 52 thumbnail.
                                order.items.forEach { item ->
                                    ShopTradeItemRow(item = item, thumbSize = 52)
                                }
                            }

                            // 退款原因 ChipRow
                            ShopTradeCard {
                                Text(text = "退款原因", color = ShopColors.titleText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                Spacer(modifier = Modifier.height(8.dp))
                                FlowRow(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // Single choice. The state stores the chip's label text
                                    // itself, and the selected chip is found by string equality.
                                    // Tapping the chosen chip again leaves it selected; there is
                                    // no way to clear it.
                                    ShopAfterSaleReasons.forEach { argument ->
                                        ShopReasonChip(
                                            reason = argument,
                                            selected = reason == argument,
                                            onClick = { reason = argument },
                                        )
                                    }
                                }
                            }

                            // 补充说明
                            ShopTradeCard {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = "补充说明",
                                        modifier = Modifier.weight(1f),
                                        color = ShopColors.titleText,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                    // The counter shows the current length against the 480 limit
                                    // enforced in onValueChange. Length counts UTF-16 chars, not
                                    // visible characters.
                                    Text(text = "${description.length}/480", color = ShopColors.hintText, fontSize = 11.sp)
                                }
                                Spacer(modifier = Modifier.height(8.dp))
                                // take(480) truncates any longer input, so pasting 500 characters
                                // keeps the first 480. The placeholder is drawn only while the
                                // text is empty.
                                BasicTextField(
                                    value = description,
                                    onValueChange = { description = it.take(480) },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 80.dp)
                                        .background(ShopColors.tagBg, RoundedCornerShape(8.dp))
                                        .padding(10.dp)
                                        .registerImeTapRegion(),
                                    textStyle = TextStyle(color = ShopColors.titleText, fontSize = 13.sp),
                                    cursorBrush = SolidColor(ShopColors.accent),
                                    decorationBox = { innerTextField ->
                                        if (description.isEmpty()) {
                                            Text(text = "选填，可以说明一下具体情况（商家/平台会看到）", color = ShopColors.hintText, fontSize = 13.sp)
                                        }
                                        innerTextField()
                                    },
                                )
                            }

                            // 上传凭证
                            ShopTradeCard {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = "上传凭证",
                                        modifier = Modifier.weight(1f),
                                        color = ShopColors.titleText,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                    Text(text = "选填，最多 9 张", color = ShopColors.hintText, fontSize = 11.sp)
                                }
                                Spacer(modifier = Modifier.height(8.dp))
                                // The grid is capped at 9 images. onRemove ignores an index
                                // outside the current list, so a stale index cannot throw.
                                ShopUploadGrid(
                                    images = images,
                                    maxCount = 9,
                                    onAdd = { showPicker = true },
                                    onRemove = { index -> if (index in images.indices) images.removeAt(index) },
                                )
                            }

                            // 提交按钮
                            val submitCb = remember(uploading, submitting, scope, model, doneUrls, navigator) {
                                {
                                    // Checks run in order: a missing reason first, then pending
                                    // uploads, then submit only when nothing is already in flight.
                                    // While submitting, a tap does nothing and shows no toast.
                                    // reason, description and saleType are not remember keys,
                                    // because the lambda reads them through their state delegates
                                    // when tapped and so gets current values.
                                    when {
                                        reason.isBlank() -> AppToast.show("请先选择退款原因")

                                        uploading -> AppToast.show("图片还在上传，请稍候")

                                        submitting.not() -> {
                                            // Launched in the composition's scope, so the
                                            // submission coroutine is cancelled if this screen
                                            // leaves composition.
                                            scope.launch {
                                                submitAfterSale(
                                                    model,
                                                    doneUrls,
                                                    navigator,
                                                    saleType,
                                                    reason,
                                                    description,
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                            // The button turns grey when no reason is chosen or a submit is
                            // running. It stays clickable either way, and the handler above
                            // decides what a tap does. Pending uploads do not grey it; they only
                            // produce a toast.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(44.dp)
                                    .background(
                                        if (reason.isNotBlank() && submitting.not()) ShopColors.accent else ShopColors.starEmpty,
                                        RoundedCornerShape(22.dp),
                                    )
                                    .clickableNoRipple(submitCb),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = if (submitting) "提交中…" else "提交申请",
                                    color = ShopColors.cardBg,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                            }

                            Text(
                                text = "提交后不可撤回，商家会在 48 小时内处理。",
                                modifier = Modifier.fillMaxWidth(),
                                color = ShopColors.hintText,
                                fontSize = 11.sp,
                            )

                            // navigationBarsPadding adds the system navigation bar inset to this
                            // spacer, so the last text scrolls clear of the bar.
                            Spacer(modifier = Modifier.height(10.dp).navigationBarsPadding())
                        }
                    }

                    else -> {
                        // Shows the model's error text when it is not blank, and otherwise the
                        // generic not-found hint.
                        val emptyHint = errorMessage.ifBlank { "找不到这笔订单，无法申请退款" }
                        // Retry only calls model.refresh(). The spinner branch appears again only
                        // if loading starts while the sub-order is still null.
                        val onRetry = remember(model) { { model.refresh() } }
                        ShopEmptyState(
                            text = emptyHint,
                            modifier = Modifier.weight(1f),
                            icon = Iconsax.Outline.refresh,
                            actionText = "重新加载",
                            onAction = onRetry,
                        )
                    }
                }
            }

            // 图片选择器浮层（叠在整页之上）。
            val maxAdd = (9 - images.size).coerceAtLeast(1)
            val onPickerDismiss = remember { { showPicker = false } }
            // Remembered per scope and screen instance. The lambda writes into the same images
            // list that the grid and the submit checks read.
            val onImagePicked = remember(scope, this@ShopAfterSaleApplyScreen) {
                { picked: List<PhotoItem> ->
                    showPicker = false
                    // Each photo's index is read as images.size just before its Pending entry is
                    // added, so the index points at that entry. For example, with 2 existing
                    // images and 3 picked, the indices are 2, 3 and 4. The upload coroutine
                    // receives the list, this index, the photo and the screen.
                    picked.forEach { photo ->
                        val index = images.size
                        images.add(ShopUploadImage.Pending(photo.id))
                        scope.launch { uploadAfterSaleImage(images, index, photo, this@ShopAfterSaleApplyScreen) }
                    }
                    Unit
                }
            }
            // maxAdd is 9 minus the current image count, floored at 1. For example, 7 images allow
            // 2 more, and 9 images still pass 1 to the picker.
            ShopPickerHost(showPicker, maxAdd, onPickerDismiss, onImagePicked)
        }
    }
}

/** 可选的退款原因 */
internal val ShopAfterSaleReasons = listOf(
    "不想要了",
    "商品与描述不符",
    "质量问题",
    "少件/漏发",
    "发错货",
    "其他",
)

/** 退款原因标签：选中为强调色浅底 */
@Composable
internal fun ShopReasonChip(reason: String, selected: Boolean, onClick: () -> Unit) {
    // Background comes before clickable and padding, so the tinted pill and the tap area both
    // include the 12/6 dp inner padding.
    Text(
        text = reason,
        color = if (selected) ShopColors.accent else ShopColors.subText,
        fontSize = 12.sp,
        modifier = Modifier
            .background(if (selected) ShopColors.accentSoft else ShopColors.tagBg, RoundedCornerShape(14.dp))
            .clickableNoRipple(onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/** 售后类型选项：标题 + 副标题，enabled=false 时置灰不可点 */
@Composable
internal fun ShopSaleTypeOption(
    title: String,
    subtitle: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The click handler is attached only when enabled. A disabled option still draws the selected
    // background if selected is true.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) ShopColors.accentSoft else ShopColors.tagBg, RoundedCornerShape(8.dp))
            .then(if (enabled) Modifier.clickableNoRipple(onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(
            text = title,
            color = when {
                // The disabled check comes before the selected check, so a disabled option always
                // shows the hint colour, even when selected.
                !enabled -> ShopColors.hintText
                selected -> ShopColors.accent
                else -> ShopColors.titleText
            },
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(3.dp))
        Text(text = subtitle, color = ShopColors.hintText, fontSize = 11.sp)
    }
}
