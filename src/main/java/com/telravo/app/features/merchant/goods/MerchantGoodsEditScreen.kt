/*
 * A Voyager screen that creates a merchant goods item or edits an existing one. Content builds a
 * screen model for goodsId, collects its StateFlows as Compose state and renders a scrollable form
 * of five cards. Each edit to the form data goes straight back to a model setter, so the model
 * owns the form and the UI keeps only transient state: the pending media-mode switch and the
 * spec-value inputs. Save results, session expiry and toasts are handled in LaunchedEffects keyed
 * on model values. Image and video pickers, a category bottom sheet and a media-switch confirm
 * dialog are layered over the form, all driven by model flags. Private composables below render
 * the spec-group editor, the per-SKU rows and the small styled pieces the form reuses.
 */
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
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import com.telravo.app.api.model.MerchantCategory
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.features.shop.components.shopCardShape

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
     * Builds the whole page from model state. Nothing here validates or stores data; every
     * decision about the data is left to the model's methods.
     */
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen across recompositions. The factory
        // lambda runs only when no model is cached, so goodsId is read once, when the model is
        // created.
        val model = rememberScreenModel { MerchantGoodsEditScreenModel(goodsId) }

        // Status flags. loading, ready and loadError choose between the error, spinner and form
        // states further down. saving, saved, sessionExpired and toast drive the save button and
        // the one-shot effects. uploadingCount blocks the bottom save button while it is above
        // zero.
        val loading by model.loading.collectAsState()
        val ready by model.ready.collectAsState()
        val loadError by model.loadError.collectAsState()
        val saving by model.saving.collectAsState()
        val saved by model.saved.collectAsState()
        val sessionExpired by model.sessionExpired.collectAsState()
        val toast by model.toast.collectAsState()
        val uploadingCount by model.uploadingCount.collectAsState()

        // Basic-info, media and detail fields. categorySheetOpen decides whether the category
        // sheet is composed, and mediaMode picks which media editor shows when only one kind of
        // media is present.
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

        // Spec state. flatMode switches the SKU list from a generated matrix to row-by-row
        // editing, and matrixStale marks that the groups changed after the matrix was last
        // generated.
        val specMode by model.specMode.collectAsState()
        val groups by model.groups.collectAsState()
        val skus by model.skus.collectAsState()
        val matrixNotice by model.matrixNotice.collectAsState()
        val matrixNoticeIsError by model.matrixNoticeIsError.collectAsState()
        val matrixStale by model.matrixStale.collectAsState()
        val flatMode by model.flatMode.collectAsState()
        val batchPriceText by model.batchPriceText.collectAsState()

        // Sale settings are kept as raw text, exactly as typed, and are read back through the
        // model when it saves.
        val freightText by model.freightText.collectAsState()
        val freeShippingText by model.freeShippingText.collectAsState()
        val limitPerUserText by model.limitPerUserText.collectAsState()
        val sortText by model.sortText.collectAsState()

        // pickerFor names the target of the open picker. "video" routes to the video host,
        // "images" to the goods image grid, and any other value to the image host limited to a
        // single pick.
        val pickerVisible by model.pickerVisible.collectAsState()
        val pickerFor by model.pickerFor.collectAsState()

        // 切换顶层模式（图片↔视频）时的清空确认。
        // 切到哪个模式（"images" / "video"）。非空时弹 IosConfirmDialog。
        var pendingMediaMode by remember { mutableStateOf<String?>(null) }

        // 一次性事件。
        LaunchedEffect(saved) { showMerchantGoodsSaveResult(saved) }
        // LaunchedEffect restarts only when its key changes. The handler therefore runs on first
        // composition with the initial value, and again once for each distinct new value.
        LaunchedEffect(sessionExpired) { handleMerchantSessionExpired(sessionExpired) }
        // The effect is keyed on the toast value, so posting a toast equal to the current one does
        // not rerun it. The model is passed along so the handler can call back into it.
        LaunchedEffect(toast) { showMerchantGoodsToast(model, toast) }

        // The Box stacks the pickers, the category sheet and the confirm dialog, all declared
        // after the main Column, on top of the form.
        Box(Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            Column(Modifier.fillMaxSize()) {
                ShopTopBar(
                    title = if (goodsId > 0L) "编辑商品" else "新建商品",
                    onBack = { AppNavigator.pop() },
                ) {
                    // While saving, the click modifier is replaced by a plain Modifier, so taps on
                    // the top-bar action do nothing and the text turns to the hint colour.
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
                    // The order of these branches matters: a non-blank loadError wins over the
                    // loading flags. Retry replaces this screen with a new MerchantGoodsEditScreen
                    // for the same goodsId rather than calling the model.
                    loadError.isNotBlank() -> {
                        ShopEmptyState(
                            text = loadError,
                            actionText = "重试",
                            onAction = { AppNavigator.replace(MerchantGoodsEditScreen(goodsId)) },
                        )
                    }

                    // The form appears only when loading is false and ready is true. If either
                    // flag is off, the spinner stays.
                    loading || !ready -> {
                        ShopLoading()
                    }

                    else -> {
                        // All five cards sit in one vertical scroll, so the whole form scrolls as
                        // a single page.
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
                                // A blank categoryName counts as "no category". The sheet opens
                                // through the model, which owns categorySheetOpen.
                                MerchantFormRow("分类") {
                                    // Example: with categoryName "" the row shows "请选择分类" in the
                                    // hint colour; with "服装" it shows that name in the title
                                    // colour.
                                    val label = if (categoryName.isBlank()) "请选择分类" else categoryName
                                    PickerValue(
                                        text = label,
                                        placeholder = categoryName.isBlank(),
                                        onClick = { model.openCategorySheet() },
                                    )
                                }

                                // goodsType is compared as a plain string. A value other than
                                // "physical" or "virtual" leaves both chips unselected.
                                MerchantFormRow("商品类型") {
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                        MerchantFilterChip("实物", goodsType == "physical", { model.setGoodsType("physical") })
                                        MerchantFilterChip("虚拟", goodsType == "virtual", { model.setGoodsType("virtual") })
                                    }
                                }
                                // The delivery-mode row shows only for virtual goods. Switching
                                // back to physical hides it but does not reset deliverMode here.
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
                            // hasImages and hasVideo are read from current model state on every
                            // recomposition. Both the conflict branch and the mode-switch
                            // confirmation depend on them.
                            val hasVideo = video != null
                            // When both kinds of media are present, the mode chips are hidden and
                            // both editors are shown. The chips come back only after one side has
                            // been emptied through its remove action.
                            val coexistConflict = hasImages && hasVideo
                            Card {
                                FieldLabel("商品图片 / 视频（二选一）")
                                // In the conflict branch both editors stay fully usable, so the
                                // merchant can choose which one to clear.
                                if (coexistConflict) {
                                    Text(
                                        text = "这个商品同时有图片和视频（旧数据）。图片和视频只能留一个，请删掉其中一个再保存。",
                                        color = ShopColors.accent,
                                        fontSize = 11.sp,
                                        lineHeight = 16.sp,
                                    )
                                    Spacer(Modifier.height(10.dp))
                                    // The grid gets the image limit constant, and adding images
                                    // opens the shared picker through the model.
                                    ShopUploadGrid(
                                        images = images,
                                        maxCount = MERCHANT_MAX_GOODS_IMAGES,
                                        onAdd = { model.openImagePicker() },
                                        onRemove = { model.removeImage(it) },
                                    )
                                    Spacer(Modifier.height(12.dp))
                                    HorizontalDivider(thickness = 0.5.dp, color = ShopColors.divider)
                                    Spacer(Modifier.height(12.dp))
                                    ShopVideoUploadTile(
                                        upload = video,
                                        onPick = { model.openVideoPicker() },
                                        onRemove = { model.removeVideo() },
                                    )
                                } else {
                                    // Normal branch: one chip per media kind, with at most one
                                    // editor below them.
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                        // 切顶层模式要走二次确认：当前已上传的图片或视频会被清空时才询问。
                                        MerchantFilterChip("图片", mediaMode != "video", {
                                            // The image chip counts as selected for any mode other
                                            // than "video", so images are the default. If a video
                                            // exists, the switch waits for confirmation through
                                            // pendingMediaMode; otherwise it takes effect at once.
                                            if (hasVideo) pendingMediaMode = "images" else model.setMediaMode("images")
                                        })
                                        MerchantFilterChip("视频", mediaMode == "video", {
                                            // Mirror of the image chip: switching to video asks
                                            // for confirmation only when images are present, since
                                            // those are what would be cleared.
                                            if (hasImages) pendingMediaMode = "video" else model.setMediaMode("video")
                                        })
                                    }
                                    Spacer(Modifier.height(10.dp))
                                    // Only the editor for the current mode is shown. Media of the
                                    // other kind cannot be added without switching modes.
                                    if (mediaMode == "video") {
                                        ShopVideoUploadTile(
                                            upload = video,
                                            onPick = { model.openVideoPicker() },
                                            onRemove = { model.removeVideo() },
                                        )
                                    } else {
                                        ShopUploadGrid(
                                            images = images,
                                            maxCount = MERCHANT_MAX_GOODS_IMAGES,
                                            onAdd = { model.openImagePicker() },
                                            onRemove = { model.removeImage(it) },
                                        )
                                    }
                                }
                                Spacer(Modifier.height(6.dp))
                                // This hint is display text only. The limits it states are not
                                // checked anywhere in this composable.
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
                                // specMode holds "single" or "multi". Each choice goes through
                                // setSpecMode, and the model decides how the SKUs change.
                                MerchantFormRow("规格模式") {
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                        // single / multi 两档：单规格 ↔ 多规格。
                                        MerchantFilterChip("单规格", specMode == "single", { model.setSpecMode("single") })
                                        MerchantFilterChip("多规格", specMode == "multi", { model.setSpecMode("multi") })
                                    }
                                }

                                // 逐行编辑模式下，notice 作为说明文字显示在这里。
                                if (flatMode) {
                                    // Falls back to a fixed text when the notice is empty or is an
                                    // error (shown below), so flat mode is always labelled.
                                    NoticeLine(
                                        text = if (matrixNoticeIsError) "当前为逐行编辑模式" else matrixNotice.ifBlank { "当前为逐行编辑模式" },
                                        isError = false,
                                    )
                                }

                                // Group editing and matrix generation appear only in multi mode,
                                // and only outside flat mode. In flat mode SKUs are edited
                                // directly, row by row.
                                if (specMode == "multi" && !flatMode) {
                                    Spacer(Modifier.height(6.dp))
                                    // 规格组编辑器。
                                    SpecGroupsEditor(
                                        groups = groups,
                                        onChange = { model.updateGroups(it) },
                                    )
                                    Spacer(Modifier.height(10.dp))
                                    // When matrixStale is true the button label says the groups
                                    // changed. regenerateMatrix rebuilds the SKU list from the
                                    // current groups.
                                    MerchantPrimaryButton(
                                        text = if (matrixStale) "生成规格（规格组已改动）" else "生成规格",
                                        onClick = { model.regenerateMatrix() },
                                    )
                                }

                                // flatMode 时 notice 已经在上方渲染过，不在这里重复。
                                if (!flatMode && matrixNotice.isNotBlank() && !matrixNoticeIsError) {
                                    Spacer(Modifier.height(8.dp))
                                    NoticeLine(text = matrixNotice, isError = false)
                                }
                                // Error notices show whatever the mode. This is why the flat-mode
                                // label above swaps in fixed text when the notice is an error, so
                                // the error text appears only once.
                                if (matrixNoticeIsError) {
                                    Spacer(Modifier.height(8.dp))
                                    NoticeLine(text = matrixNotice, isError = true)
                                }
                                // The stale warning appears only where the generate button is
                                // visible, which means multi mode and not flat mode.
                                if (matrixStale && !flatMode && specMode == "multi") {
                                    Spacer(Modifier.height(6.dp))
                                    NoticeLine(
                                        text = "规格组已改动，下面的矩阵还是旧的 —— 点「生成规格」重新生成。价格和库存会按规格标识自动保留。",
                                        isError = false,
                                    )
                                }

                                // Batch pricing appears only for two or more SKUs. A single SKU is
                                // priced directly in its row.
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
                                        // applyBatchPrice takes no argument; the model reads the
                                        // batch text it already holds.
                                        SmallAction("应用到全部") { model.applyBatchPrice() }
                                    }
                                }

                                Spacer(Modifier.height(10.dp))
                                // An empty SKU list shows guidance instead of rows. The add-row
                                // action still appears below it in flat mode.
                                if (skus.isEmpty()) {
                                    NoticeLine(
                                        text = "还没有规格。多规格请先填规格组再点「生成规格」。",
                                        isError = false,
                                    )
                                } else {
                                    // Each callback captures its list index i, so the model
                                    // changes SKUs by position. After a removal the next
                                    // recomposition binds the shifted indexes again.
                                    skus.forEachIndexed { i, s ->
                                        // 只有一条且没有 specKey 的默认规格不显示规格标识。
                                        val hideSpecKey = skus.size <= 1 && s.specKey.isBlank()
                                        // Example: a single SKU with a blank specKey shows "默认规格".
                                        // Once there are two SKUs, every row shows its
                                        // displayName, even when the specKey is blank.
                                        SkuRow(
                                            index = i,
                                            sku = s,
                                            showName = !hideSpecKey,
                                            flatMode = flatMode,
                                            onPrice = { v -> model.setSkuPrice(i, v) },
                                            onOriginal = { v -> model.setSkuOriginalPrice(i, v) },
                                            onStock = { v -> model.setSkuStock(i, v) },
                                            onToggleStatus = { model.toggleSkuStatus(i) },
                                            onRemove = { model.removeFlatSku(i) },
                                        )
                                        // A gap goes between rows only, not after the last one.
                                        if (i < skus.lastIndex) Spacer(Modifier.height(8.dp))
                                    }
                                }
                                // flatMode 才显示「新增一行规格」。
                                if (flatMode) {
                                    Spacer(Modifier.height(10.dp))
                                    // Adds a blank row through the model. This action exists only
                                    // in flat mode.
                                    SmallAction("＋ 新增一行规格") { model.addFlatSku() }
                                }
                            }

                            Spacer(Modifier.height(10.dp))

                            // ── 4 销售设置 ──
                            Card {
                                FieldLabel("销售设置")
                                // 运费/包邮门槛只对实物商品显示。
                                if (goodsType == "physical") {
                                    // Freight and the free-shipping threshold are decimal text.
                                    // Their meaning at zero is given only by the placeholders.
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
                                    // This branch covers every goodsType other than "physical".
                                    // The freight texts stay in the model, just hidden.
                                    Text(
                                        text = "虚拟商品不收运费（保存时服务端也会归零）",
                                        color = ShopColors.hintText,
                                        fontSize = 12.sp,
                                        modifier = Modifier.padding(vertical = 4.dp),
                                    )
                                }
                                // Limit per user and sort order use the number keyboard. The
                                // keyboard type does not stop other characters from being typed
                                // in.
                                MerchantFormRow("每人限购") {
                                    MerchantField(
                                        value = limitPerUserText,
                                        onValueChange = { model.setLimitPerUserText(it) },
                                        placeholder = "0 = 不限购",
                                        keyboardType = KeyboardType.Number,
                                    )
                                }
                                // Sort can be left empty; any parsing happens in the model when it
                                // saves.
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
                                // The block editor gets an uploading flag that is true whenever
                                // any upload is in flight. Block image picks go through the shared
                                // picker with a block index.
                                MerchantDetailBlocksEditor(
                                    blocks = blocks,
                                    uploading = uploadingCount > 0,
                                    onAdd = { kind -> model.addBlock(kind) },
                                    onRemove = { i -> model.removeBlock(i) },
                                    onMove = { from, to -> model.moveBlock(from, to) },
                                    onSetText = { i, t -> model.setBlockText(i, t) },
                                    onPickImage = { i -> model.openBlockImagePicker(i) },
                                )
                            }

                            Spacer(Modifier.height(16.dp))

                            // The bottom button is disabled while any upload is counted, and shows
                            // its loading state while saving.
                            MerchantPrimaryButton(
                                text = if (uploadingCount > 0) "图片/视频上传中\u2026" else "保存",
                                enabled = uploadingCount == 0,
                                loading = saving,
                                onClick = { model.save() },
                            )
                            // Bottom padding so the save button is not flush with the screen edge.
                            Spacer(Modifier.height(24.dp))
                        }
                    }
                }
            }

            // ── 图片选择器宿主 ──
            // 图片和视频各用一个选择器宿主。
            val pickerHostVisible = pickerVisible && pickerFor != "video"
            // The image host is visible for every picker target except video. Example: with a
            // limit of 9 and 4 images, maxCount is 5; with 9 or more images, coerceAtLeast raises
            // it to 1. Any target other than "images" picks one image.
            ShopPickerHost(
                visible = pickerHostVisible,
                maxCount = if (pickerFor == "images") {
                    (MERCHANT_MAX_GOODS_IMAGES - images.size).coerceAtLeast(1)
                } else {
                    // Targets other than the goods grid accept exactly one image per pick.
                    1
                },
                onDismiss = { model.dismissPicker() },
                onConfirm = { model.addPickedImages(it) },
            )

            // The video host uses the same visibility flag, so the two hosts are never visible
            // together.
            ShopVideoPickerHost(
                visible = pickerVisible && pickerFor == "video",
                onDismiss = { model.dismissPicker() },
                onConfirm = { model.addPickedVideo(it) },
            )

            // ── 分类选择弹层 ──
            if (categorySheetOpen) {
                // The sheet lists model.selectableCategories() rather than the collected
                // categories, and each pick is sent to selectCategory.
                CategoryPickerSheet(
                    categories = model.selectableCategories(),
                    currentId = categoryId,
                    onPick = { model.selectCategory(it) },
                    onDismiss = { model.closeCategorySheet() },
                )
            }

            // 切图片↔视频的清空二次确认。点「清空并切换」才真正切换。
            val pending = pendingMediaMode
            // The dialog is composed only while a switch is pending. Confirming applies the mode
            // and clears the pending value; dismissing only clears it, so the mode stays as it
            // was.
            if (pending != null) {
                // targetVideo decides which content the message says will be cleared: images when
                // switching to video, the video when switching back.
                val targetVideo = pending == "video"
                // Example: switching to video with 3 images reads "已经上传的 3 张图片".
                val sourceCount = if (targetVideo) {
                    "已经上传的 ${images.size} 张图片"
                } else {
                    "已经上传的商品视频"
                }
                // setMediaMode(pending) receives the same string the chip stored, "images" or
                // "video".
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

/**
 * Bottom sheet of goods categories. Tapping a row reports the category and then closes the sheet
 * through the dismiss lambda that AppBottomSheet provides.
 */
@Composable
private fun CategoryPickerSheet(
    categories: List<MerchantCategory>,
    currentId: Long,
    onPick: (MerchantCategory) -> Unit,
    onDismiss: () -> Unit,
) {
    // The content is capped at 420dp and scrolls, so long category lists stay inside the sheet.
    AppBottomSheet(title = "选择商品分类", onDismiss = onDismiss) { dismiss ->
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 4.dp),
        ) {
            // The empty message is shown in addition to the loop, which simply draws nothing when
            // the list is empty.
            if (categories.isEmpty()) {
                Text(
                    text = "平台还没有可用的分类，请联系平台运营",
                    modifier = Modifier.padding(vertical = 20.dp),
                    color = ShopColors.hintText,
                    fontSize = 13.sp,
                )
            }
            // A row counts as selected when getIdOrZero() equals currentId.
            categories.forEach { category ->
                val selected = category.getIdOrZero() == currentId
                Row(
                    modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .background(
                                if (selected) ShopColors.tagBg else ShopColors.cardBg,
                                RoundedCornerShape(10.dp),
                            ).clickableNoRipple {
                        // onPick runs before dismiss, so the model has the new category before the
                        // sheet closes.
                        onPick(category)
                        dismiss()
                    }.padding(horizontal = 14.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = category.name,
                        modifier = Modifier.weight(1f),
                        color = ShopColors.titleText,
                        fontSize = 15.sp,
                    )
                    // Categories for which isSelectable() is false are still listed and stay
                    // clickable; they only carry a hint tag.
                    if (!category.isSelectable()) {
                        Text("平台已隐藏", color = ShopColors.hintText, fontSize = 11.sp)
                    }
                    if (selected) {
                        Text("✓", color = ShopColors.accent, fontSize = 15.sp)
                    }
                }
            }
            // Bottom padding inside the sheet.
            Spacer(Modifier.height(12.dp))
        }
    }
}

// ---------------------------------------------------------------------------
// 多规格编辑器
// ---------------------------------------------------------------------------

/**
 * 规格组编辑器。每个规格组形如「颜色: [红][蓝]」。组名和值的修改只通过
 * [onChange] 回写父级数据；每组待添加的输入文本按组下标暂存在本地。
 */
@Composable
private fun SpecGroupsEditor(
    groups: List<MerchantSpecGroup>,
    onChange: (List<MerchantSpecGroup>) -> Unit,
) {
    // Pending value text for each group, keyed by group index. remember has no key, so this map
    // survives group edits and has to be reindexed by hand when a group is deleted.
    var inputs by remember { mutableStateOf<Map<Int, String>>(emptyMap()) }

    Column(Modifier.fillMaxWidth()) {
        // Every edit builds a new list and passes it to onChange. The groups parameter itself is
        // never mutated.
        groups.forEachIndexed { groupIndex, group ->
            val itemText = inputs[groupIndex].orEmpty()
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .background(ShopColors.tagBg.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                    .padding(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        // Renaming replaces the group at its index with a copy, so the group keeps
                        // its position and its values.
                        MerchantField(
                            value = group.name,
                            onValueChange = { newName ->
                                val list = groups.toMutableList()
                                list[groupIndex] = group.copy(name = newName)
                                onChange(list)
                            },
                            placeholder = "规格组名，如「颜色」",
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // Deleting a group also drops its pending input and shifts the keys above it
                    // down by one.
                    SmallAction(text = "删除组", danger = true) {
                        val list = groups.toMutableList()
                        // The inputs map is reindexed along with groups, so each stored entry
                        // stays with the group it was typed for.
                        list.removeAt(groupIndex)
                        // Example: with groups 0, 1, 2 and inputs {0:"a", 2:"c"}, deleting group 1
                        // filters to {0:"a", 2:"c"}, then maps key 2 to 1, giving {0:"a", 1:"c"}.
                        inputs = inputs.filterKeys { it != groupIndex }
                            .mapKeys { (k, _) -> if (k > groupIndex) k - 1 else k }
                        onChange(list)
                    }
                }
                Spacer(Modifier.height(8.dp))
                // 已有值：用横向可滚动"药丸"展示，点 × 删除
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The placeholder shows only while the group has no values yet.
                    if (group.values.isEmpty()) {
                        Text(
                            text = "还没有值，在下面添加",
                            color = ShopColors.hintText,
                            fontSize = 12.sp,
                        )
                    }
                    // Values are drawn as pills in a horizontally scrolling row, so long lists
                    // never wrap.
                    group.values.forEach { value ->
                        Row(
                            modifier = Modifier
                                .background(ShopColors.cardBg, RoundedCornerShape(14.dp))
                                .padding(start = 10.dp, top = 5.dp, end = 6.dp, bottom = 5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(value, color = ShopColors.titleText, fontSize = 13.sp)
                            Spacer(Modifier.width(4.dp))
                            Text(
                                text = "×",
                                modifier = Modifier.size(18.dp).clickableNoRipple {
                                    val list = groups.toMutableList()
                                    // List minus an element removes its first occurrence. Because
                                    // Add refuses duplicates, that removes the only copy.
                                    list[groupIndex] = group.copy(values = group.values - value)
                                    onChange(list)
                                },
                                color = ShopColors.hintText,
                                fontSize = 14.sp,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The pending input and its Add action sit below the pills.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        MerchantField(
                            value = itemText,
                            onValueChange = { v ->
                                inputs = inputs + (groupIndex to v)
                            },
                            placeholder = "加一个值，如「红」",
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    SmallAction(text = "添加") {
                        // Input is trimmed first, and blank input is ignored. A value already in
                        // the group clears the input without adding it again.
                        val v = itemText.trim()
                        if (v.isNotEmpty()) {
                            if (group.values.contains(v)) {
                                inputs = inputs + (groupIndex to "")
                            } else {
                                val list = groups.toMutableList()
                                list[groupIndex] = group.copy(values = group.values + v)
                                onChange(list)
                                inputs = inputs + (groupIndex to "")
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // Appends a group with an empty name and no values. Nothing here checks that names are
        // filled in or unique.
        SmallAction(text = "＋ 添加规格组") {
            onChange(groups + MerchantSpecGroup(name = "", values = emptyList()))
        }
    }
}

/**
 * 单行 SKU 编辑：规格名、启停、售价、划线价、库存。
 *
 * - 仅在 [flatMode] 下显示「删」按钮；已有卡密的 SKU 不可删除。
 */
@Composable
private fun SkuRow(
    index: Int,
    sku: MerchantSkuDraft,
    showName: Boolean,
    flatMode: Boolean,
    onPrice: (String) -> Unit,
    onOriginal: (String) -> Unit,
    onStock: (String) -> Unit,
    onToggleStatus: () -> Unit,
    onRemove: () -> Unit,
) {
    // A single SKU card: header with name, status and optional delete, then card counts, price,
    // original price, stock and spec key.
    Column(
        Modifier
            .fillMaxWidth()
            .background(ShopColors.cardBg, RoundedCornerShape(10.dp))
            .border(1.dp, ShopColors.tagBg, RoundedCornerShape(10.dp))
            .padding(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (showName) sku.displayName else "默认规格",
                modifier = Modifier.weight(1f),
                color = ShopColors.titleText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            // Only status 1 reads as enabled; any other value shows as disabled. The toggle is
            // left to the model.
            Text(
                text = if (sku.status == 1) "启用中" else "已停用",
                modifier = Modifier.background(ShopColors.tagBg, RoundedCornerShape(10.dp))
                    .clickableNoRipple(onToggleStatus).padding(horizontal = 10.dp, vertical = 4.dp),
                color = if (sku.status == 1) ShopColors.accent else ShopColors.hintText,
                fontSize = 12.sp,
            )
            // The delete action exists only in flat mode. When the SKU has cards, the click
            // modifier is left out and the text is dimmed, so the row cannot be removed from here.
            if (flatMode) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "删",
                    modifier = Modifier
                        .background(ShopColors.tagBg, RoundedCornerShape(10.dp))
                        .then(
                            if (sku.hasCards) Modifier else Modifier.clickableNoRipple(onRemove),
                        )
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = if (sku.hasCards) ShopColors.hintText.copy(alpha = 0.4f) else ShopColors.accent,
                    fontSize = 13.sp,
                )
            }
        }
        // Card counts show only when the row shows its name, so they stay hidden on the unnamed
        // default SKU.
        if (showName && sku.hasCards) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = "该规格下有卡密 ${sku.cardUnused} 未用 / ${sku.cardUsed} 已用 / ${sku.cardInvalid} 已作废",
                color = ShopColors.hintText,
                fontSize = 11.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Sale price and original price share the row equally through weight(1f).
        Row(verticalAlignment = Alignment.CenterVertically) {
            LabeledInput(
                label = "售价",
                value = sku.priceText,
                onValueChange = onPrice,
                hint = "元",
                keyboardType = KeyboardType.Decimal,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            LabeledInput(
                label = "划线价",
                value = sku.originalPriceText,
                onValueChange = onOriginal,
                hint = "选填",
                keyboardType = KeyboardType.Decimal,
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(8.dp))
        // Stock uses the number keyboard and spans the full width.
        LabeledInput(
            label = "库存",
            value = sku.stockText,
            onValueChange = onStock,
            hint = "件",
            keyboardType = KeyboardType.Number,
            modifier = Modifier.fillMaxWidth(),
        )
        // The spec key shows only when it is non-blank, as a read-only line.
        if (sku.specKey.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = "规格标识：${sku.specKey}",
                color = ShopColors.hintText,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * A small caption above a MerchantField, used for the SKU price and stock inputs.
 */
@Composable
private fun LabeledInput(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    keyboardType: KeyboardType,
    modifier: Modifier,
) {
    Column(modifier) {
        Text(label, color = ShopColors.hintText, fontSize = 11.sp)
        Spacer(Modifier.height(4.dp))
        MerchantField(
            value = value,
            onValueChange = onValueChange,
            placeholder = hint,
            keyboardType = keyboardType,
        )
    }
}

/**
 * White rounded container used for each of the five form sections.
 */
@Composable
private fun Card(content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(ShopColors.cardBg, shopCardShape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        content()
    }
}

/**
 * Section heading placed at the top of each card.
 */
@Composable
private fun FieldLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(bottom = 6.dp),
        color = ShopColors.subText,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * Tappable row that looks like a field. placeholder switches the text to the hint colour.
 */
@Composable
private fun PickerValue(text: String, placeholder: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(ShopColors.tagBg, RoundedCornerShape(10.dp))
            .clickableNoRipple(onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = if (placeholder) ShopColors.hintText else ShopColors.titleText,
            fontSize = 15.sp,
        )
        Text("›", color = ShopColors.hintText, fontSize = 16.sp)
    }
}

/**
 * Pill-shaped text button. danger only changes the text colour to the accent colour.
 */
@Composable
private fun SmallAction(text: String, danger: Boolean = false, onClick: () -> Unit) {
    Box(
        modifier = Modifier.background(ShopColors.tagBg, RoundedCornerShape(16.dp))
            .clickableNoRipple(onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (danger) ShopColors.accent else ShopColors.subText, fontSize = 13.sp)
    }
}

/**
 * Full-width notice text. isError only picks the accent colour instead of the hint colour.
 */
@Composable
private fun NoticeLine(text: String, isError: Boolean) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        color = if (isError) ShopColors.accent else ShopColors.hintText,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}
