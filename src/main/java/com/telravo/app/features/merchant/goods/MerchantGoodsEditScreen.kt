package com.telravo.app.features.merchant.goods

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.merchant.components.MerchantFilterChip
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopPickerHost
import com.telravo.app.features.shop.components.ShopTopBar
import com.telravo.app.features.shop.components.ShopUploadGrid
import com.telravo.app.features.shop.components.ShopVideoPickerHost
import com.telravo.app.features.shop.components.ShopVideoUploadTile
import com.telravo.app.features.shop.components.clickableNoRipple

/**
 * 商家 · 商品编辑 / 新建
 *
 * 一个页面，两种用法：
 * - [MerchantGoodsEditScreen] 传 goodsId = 0 → 新建
 * - 传 goodsId > 0 → 编辑
 *
 * 区块有五个：基本信息 → （图片或视频，二选一）→ 规格与库存 →
 * 销售设置 → 图文详情。
 */
class MerchantGoodsEditScreen(private val goodsId: Long = 0L) : Screen {

    /**
     * All form state is collected from the model, and this composable renders it and forwards
     * edits. The only local state is the pending media switch.
     */
    @Composable
    override fun Content() {
        // The model is built with this screen's goodsId and kept across recompositions by the
        // screen model store.
        val model = rememberScreenModel { MerchantGoodsEditScreenModel(goodsId) }

        val loading by model.loading.collectAsState()
        val ready by model.ready.collectAsState()
        val loadError by model.loadError.collectAsState()
        val saving by model.saving.collectAsState()
        val saved by model.saved.collectAsState()
        val sessionExpired by model.sessionExpired.collectAsState()
        val toast by model.toast.collectAsState()
        val uploadingCount by model.uploadingCount.collectAsState()

        val title by model.title.collectAsState()
        val subtitle by model.subtitle.collectAsState()
        val categories by model.categories.collectAsState()
        val categorySheetOpen by model.categorySheetOpen.collectAsState()
        val categoryId by model.categoryId.collectAsState()
        val categoryName by model.categoryName.collectAsState()
        val images by model.images.collectAsState()
        val video by model.video.collectAsState()
        val mediaMode by model.mediaMode.collectAsState()
        val goodsType by model.goodsType.collectAsState()
        val deliverMode by model.deliverMode.collectAsState()
        val blocks by model.blocks.collectAsState()

        val specMode by model.specMode.collectAsState()
        val groups by model.groups.collectAsState()
        val skus by model.skus.collectAsState()
        val matrixNotice by model.matrixNotice.collectAsState()
        val matrixNoticeIsError by model.matrixNoticeIsError.collectAsState()
        val matrixStale by model.matrixStale.collectAsState()
        val flatMode by model.flatMode.collectAsState()
        val batchPriceText by model.batchPriceText.collectAsState()

        val freightText by model.freightText.collectAsState()
        val freeShippingText by model.freeShippingText.collectAsState()
        val limitPerUserText by model.limitPerUserText.collectAsState()
        val sortText by model.sortText.collectAsState()

        val pickerVisible by model.pickerVisible.collectAsState()
        val pickerFor by model.pickerFor.collectAsState()

        // 切换顶层模式（图片↔视频）时的清空确认。
        // 切到哪个模式（"images" / "video"）。非空时弹 IosConfirmDialog。
        var pendingMediaMode by remember { mutableStateOf<String?>(null) }

        // 一次性事件。
        LaunchedEffect(saved) { if (saved != null) observeSaved(saved) }
        // Acts only when the flag turns true. A change back to false restarts the effect, but it
        // does nothing.
        LaunchedEffect(sessionExpired) { if (sessionExpired) observeSessionExpired() }
        // Keyed on the toast value: the effect restarts each time the value changes, and an equal
        // value arriving again does not restart it.
        LaunchedEffect(toast) { observeToast(model, toast) }

        // The Box lets the picker hosts, category sheet and confirm dialog layer over the form,
        // because they are drawn after the Column.
        Box(Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            Column(Modifier.fillMaxSize()) {
                ShopTopBar(
                    title = if (goodsId > 0L) "编辑商品" else "新建商品",
                    onBack = { AppNavigator.pop() },
                ) {
                    // While saving, the clickable modifier is dropped, so repeated taps cannot
                    // start a second save. The label and colour switch to the busy state at the
                    // same time.
                    Text(
                        text = if (saving) "保存中\u2026" else "保存",
                        modifier = Modifier
                            .padding(horizontal = 12.dp)
                            .then(if (saving) Modifier else Modifier.clickableNoRipple { model.save() }),
                        color = if (saving) ShopColors.hintText else ShopColors.accent,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }

                when {
                    // A load error takes precedence over the loading state, so a failed load never
                    // leaves the spinner up.
                    loadError.isNotBlank() -> {
                        // Retry replaces this screen with a new one for the same goodsId instead
                        // of pushing, so the back stack does not grow.
                        ShopEmptyState(
                            text = loadError,
                            buttonText = "重试",
                            onButtonClick = { AppNavigator.replace(MerchantGoodsEditScreen(goodsId)) },
                        )
                    }

                    // The form appears only once the model reports ready, even if loading is
                    // already false.
                    loading || !ready -> {
                        ShopLoading()
                    }

                    else -> {
                        // Padding comes after verticalScroll, so it scrolls with the content
                        // instead of framing the viewport.
                        Column(
                            Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(12.dp),
                        ) {
                            // ── 1 基本信息 ──
                            Card {
                                FieldLabel("基本信息")
                                MerchantFormRow("商品名称") {
                                    MerchantField(
                                        value = title,
                                        onValueChange = { model.setTitle(it) },
                                        placeholder = "必填，最多 128 个字",
                                    )
                                }
                                MerchantFormRow("副标题") {
                                    MerchantField(
                                        value = subtitle,
                                        onValueChange = { model.setSubtitle(it) },
                                        placeholder = "选填",
                                    )
                                }
                                MerchantFormRow("分类") {
                                    // A blank name shows the prompt text, styled as a placeholder.
                                    val label = if (categoryName.isBlank()) "请选择分类" else categoryName
                                    PickerValue(
                                        text = label,
                                        placeholder = categoryName.isBlank(),
                                        onClick = { model.openCategorySheet() },
                                    )
                                }

                                MerchantFormRow("商品类型") {
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                        // These strings must match the values the model compares
                                        // against. "physical" also decides whether the freight
                                        // fields appear in section 4.
                                        MerchantFilterChip("实物", goodsType == "physical", { model.setGoodsType("physical") })
                                        MerchantFilterChip("虚拟", goodsType == "virtual", { model.setGoodsType("virtual") })
                                    }
                                }
                                // The delivery choice applies to virtual goods only and is hidden
                                // for physical ones.
                                if (goodsType == "virtual") {
                                    MerchantFormRow("发货方式") {
                                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                            MerchantFilterChip("自动发卡", deliverMode == "auto", { model.setDeliverMode("auto") })
                                            MerchantFilterChip("手工发货", deliverMode == "manual", { model.setDeliverMode("manual") })
                                        }
                                    }
                                }
                            }

                            Spacer(Modifier.height(10.dp))

                            // ── 2 图片 / 视频 二选一 ──
                            // 图片和视频同时存在（旧数据）时两区都显示，并提示删掉其中一个。
                            val hasImages = images.isNotEmpty()
                            val hasVideo = video != null
                            val coexistConflict = hasImages && hasVideo
                            Card {
                                FieldLabel("商品图片 / 视频（二选一）")
                                // When both kinds exist the mode chips are hidden, so the user
                                // cannot switch mode here and can only delete one of them. Both
                                // editors stay fully usable.
                                if (coexistConflict) {
                                    Text(
                                        text = "这个商品同时有图片和视频（旧数据）。图片和视频只能留一个，请删掉其中一个再保存。",
                                        color = ShopColors.accent,
                                        fontSize = 11.sp,
                                        lineHeight = 16.sp,
                                    )
                                    Spacer(Modifier.height(10.dp))
                                    ShopUploadGrid(
                                        items = images,
                                        max = 9,
                                        onAdd = { model.openImagePicker() },
                                        onRemove = { model.removeImage(it) },
                                    )
                                    Spacer(Modifier.height(12.dp))
                                    HorizontalDivider(thickness = 0.5.dp, color = ShopColors.divider)
                                    Spacer(Modifier.height(12.dp))
                                    ShopVideoUploadTile(
                                        video = video,
                                        onAdd = { model.openVideoPicker() },
                                        onRemove = { model.removeVideo() },
                                    )
                                } else {
                                    // The "图片" chip counts as selected for any mode other than
                                    // "video", which matches the else branch below.
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                        // 切顶层模式要走二次确认：当前已上传的图片或视频会被清空时才询问。
                                        MerchantFilterChip("图片", mediaMode != "video", {
                                            // The dialog appears only when switching would discard
                                            // the other kind of media. With nothing to lose, the
                                            // mode changes at once.
                                            if (hasVideo) pendingMediaMode = "images" else model.setMediaMode("images")
                                        })
                                        MerchantFilterChip("视频", mediaMode == "video", {
                                            if (hasImages) pendingMediaMode = "video" else model.setMediaMode("video")
                                        })
                                    }
                                    Spacer(Modifier.height(10.dp))
                                    if (mediaMode == "video") {
                                        ShopVideoUploadTile(
                                            video = video,
                                            onAdd = { model.openVideoPicker() },
                                            onRemove = { model.removeVideo() },
                                        )
                                    } else {
                                        ShopUploadGrid(
                                            items = images,
                                            max = 9,
                                            onAdd = { model.openImagePicker() },
                                            onRemove = { model.removeImage(it) },
                                        )
                                    }
                                }
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    text = "图片最多 9 张（第一张是封面）；视频最长 60 秒，超过只保留前 60 秒。两者只能选一个：图片适合看细节，视频会在商品列表和详情页自动播放。",
                                    color = ShopColors.hintText,
                                    fontSize = 11.sp,
                                    lineHeight = 16.sp,
                                )
                            }

                            Spacer(Modifier.height(10.dp))

                            // ── 3 规格与库存 ──
                            Card {
                                FieldLabel("规格与库存")
                                MerchantFormRow("规格模式") {
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                        // single / multi 两档：单规格 ↔ 多规格。
                                        MerchantFilterChip("单规格", specMode == "single", { model.setSpecMode("single") })
                                        MerchantFilterChip("多规格", specMode == "multi", { model.setSpecMode("multi") })
                                    }
                                }

                                // 逐行编辑模式下，notice 作为说明文字显示在这里。
                                if (flatMode) {
                                    // Falls back to a fixed text when the notice is empty, so flat
                                    // mode is always labelled.
                                    NoticeLine(
                                        message = matrixNotice.ifBlank { "当前为逐行编辑模式" },
                                        isError = false,
                                    )
                                }

                                // The group editor and regenerate button exist only in multi-spec,
                                // non-flat mode. Flat mode edits rows directly instead.
                                if (specMode == "multi" && !flatMode) {
                                    Spacer(Modifier.height(6.dp))
                                    // 规格组编辑器。
                                    SpecGroupsEditor(
                                        groups = groups,
                                        onChange = { model.updateGroups(it) },
                                    )
                                    Spacer(Modifier.height(10.dp))
                                    // The label changes once groups have been edited since the
                                    // last generation, prompting a regenerate.
                                    MerchantPrimaryButton(
                                        text = if (matrixStale) "生成规格（规格组已改动）" else "生成规格",
                                        onClick = { model.regenerateMatrix() },
                                    )
                                }

                                // flatMode 时 notice 已经在上方渲染过，不在这里重复。
                                if (!flatMode && matrixNotice.isNotBlank() && !matrixNoticeIsError) {
                                    Spacer(Modifier.height(8.dp))
                                    NoticeLine(message = matrixNotice, isError = false)
                                }
                                // The error notice shows in every mode, including flat mode and
                                // single spec.
                                if (matrixNoticeIsError) {
                                    Spacer(Modifier.height(8.dp))
                                    NoticeLine(message = matrixNotice, isError = true)
                                }
                                // Uses the same multi-spec, non-flat condition as the regenerate
                                // button, because the hint tells the user to press it.
                                if (matrixStale && !flatMode && specMode == "multi") {
                                    Spacer(Modifier.height(6.dp))
                                    NoticeLine(
                                        message = "规格组已改动，下面的矩阵还是旧的 —— 点「生成规格」重新生成。价格和库存会按规格标识自动保留。",
                                        isError = false,
                                    )
                                }

                                // Batch pricing appears only with two or more skus. With one row
                                // the price is edited directly in it.
                                if (skus.size > 1) {
                                    Spacer(Modifier.height(10.dp))
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Box(Modifier.weight(1f)) {
                                            MerchantField(
                                                value = batchPriceText,
                                                onValueChange = { model.setBatchPriceText(it) },
                                                placeholder = "批量填价（元）",
                                                keyboardType = KeyboardType.Decimal,
                                            )
                                        }
                                        Spacer(Modifier.width(8.dp))
                                        SmallAction("应用到全部") { model.applyBatchPrice() }
                                    }
                                }

                                Spacer(Modifier.height(10.dp))
                                // With no skus, a hint replaces the row list.
                                if (skus.isEmpty()) {
                                    NoticeLine(
                                        message = "还没有规格。多规格请先填规格组再点「生成规格」。",
                                        isError = false,
                                    )
                                } else {
                                    skus.forEachIndexed { i, s ->
                                        // 只有一条且没有 specKey 的默认规格不显示规格标识。
                                        val hideSpecKey = skus.size <= 1 && s.specKey.isBlank()
                                        // Row callbacks pass the list index, so each edit targets
                                        // the sku at that position in the current list.
                                        SkuRow(
                                            index = i,
                                            sku = s,
                                            showSpecKey = !hideSpecKey,
                                            flatMode = flatMode,
                                            onPriceChange = { v -> model.setSkuPrice(i, v) },
                                            onOriginalChange = { v -> model.setSkuOriginalPrice(i, v) },
                                            onStockChange = { v -> model.setSkuStock(i, v) },
                                            onToggleStatus = { model.toggleSkuStatus(i) },
                                            onRemove = { model.removeFlatSku(i) },
                                        )
                                        // Spacing goes between rows only, never after the last
                                        // one.
                                        if (i < skus.lastIndex) Spacer(Modifier.height(8.dp))
                                    }
                                }
                                // flatMode 才显示「新增一行规格」。
                                if (flatMode) {
                                    Spacer(Modifier.height(10.dp))
                                    SmallAction("＋ 新增一行规格") { model.addFlatSku() }
                                }
                            }

                            Spacer(Modifier.height(10.dp))

                            // ── 4 销售设置 ──
                            Card {
                                FieldLabel("销售设置")
                                // 运费/包邮门槛只对实物商品显示。
                                if (goodsType == "physical") {
                                    MerchantFormRow("运费") {
                                        MerchantField(
                                            value = freightText,
                                            onValueChange = { model.setFreightText(it) },
                                            placeholder = "元，0 = 包邮",
                                            keyboardType = KeyboardType.Decimal,
                                        )
                                    }
                                    MerchantFormRow("包邮门槛") {
                                        MerchantField(
                                            value = freeShippingText,
                                            onValueChange = { model.setFreeShippingText(it) },
                                            placeholder = "满多少元包邮，0 = 不用",
                                            keyboardType = KeyboardType.Decimal,
                                        )
                                    }
                                } else {
                                    Text(
                                        text = "虚拟商品不收运费（保存时服务端也会归零）",
                                        color = ShopColors.hintText,
                                        fontSize = 12.sp,
                                        modifier = Modifier.padding(vertical = 4.dp),
                                    )
                                }
                                MerchantFormRow("每人限购") {
                                    MerchantField(
                                        value = limitPerUserText,
                                        onValueChange = { model.setLimitPerUserText(it) },
                                        placeholder = "0 = 不限购",
                                        keyboardType = KeyboardType.Number,
                                    )
                                }
                                MerchantFormRow("排序") {
                                    MerchantField(
                                        value = sortText,
                                        onValueChange = { model.setSortText(it) },
                                        placeholder = "数字越大越靠前，可不填",
                                        keyboardType = KeyboardType.Number,
                                    )
                                }
                            }

                            Spacer(Modifier.height(10.dp))

                            // ── 5 图文详情 ──
                            Card {
                                FieldLabel("图文详情")
                                MerchantDetailBlocksEditor(
                                    blocks = blocks,
                                    uploading = uploadingCount > 0,
                                    onAdd = { kind -> model.addBlock(kind) },
                                    onRemove = { i -> model.removeBlock(i) },
                                    onMove = { from, to -> model.moveBlock(from, to) },
                                    onTextChange = { i, t -> model.setBlockText(i, t) },
                                    onPickImage = { i -> model.openBlockImagePicker(i) },
                                )
                            }

                            Spacer(Modifier.height(16.dp))

                            // Disabled while any image or video upload is still pending, so a save
                            // is not triggered mid-upload; loading shows the save in progress.
                            MerchantPrimaryButton(
                                text = if (uploadingCount > 0) "图片/视频上传中\u2026" else "保存",
                                enabled = uploadingCount == 0,
                                loading = saving,
                                onClick = { model.save() },
                            )
                            Spacer(Modifier.height(24.dp))
                        }
                    }
                }
            }

            // ── 图片选择器宿主 ──
            // 图片和视频各用一个选择器宿主。
            val pickerHostVisible = pickerVisible && pickerFor != "video"
            ShopPickerHost(
                visible = pickerHostVisible,
                maxSelection = if (pickerFor == "images") {
                    (9 - images.size).coerceAtLeast(1)
                } else {
                    1
                },
                onDismiss = { model.dismissPicker() },
                onPicked = { model.addPickedImages(it) },
            )

            ShopVideoPickerHost(
                visible = pickerVisible && pickerFor == "video",
                onDismiss = { model.dismissPicker() },
                onPicked = { model.addPickedVideo(it) },
            )

            // ── 分类选择弹层 ──
            if (categorySheetOpen) {
                CategoryPickerSheet(
                    options = model.selectableCategories(),
                    selectedId = categoryId,
                    onSelect = { model.selectCategory(it) },
                    onDismiss = { model.closeCategorySheet() },
                )
            }

            // 切图片↔视频的清空二次确认。点「清空并切换」才真正切换。
            val pending = pendingMediaMode
            if (pending != null) {
                val targetVideo = pending == "video"
                // Names what confirming would clear. Switching to video clears the images, e.g. 3
                // images reads "已经上传的 3 张图片"; switching to images clears the video.
                val sourceCount = if (targetVideo) {
                    "已经上传的 ${images.size} 张图片"
                } else {
                    "已经上传的商品视频"
                }
                // Only confirming applies the pending mode. Dismissing just clears it and leaves
                // the mode and media untouched.
                IosConfirmDialog(
                    title = if (targetVideo) "改用视频？" else "改用图片？",
                    message = "图片和视频只能选一个，切换后 $sourceCount 会被清空（需要重新上传）。",
                    confirmText = "清空并切换",
                    onConfirm = {
                        model.setMediaMode(pending)
                        pendingMediaMode = null
                    },
                    onDismiss = { pendingMediaMode = null },
                )
            }
        }
    }
}
