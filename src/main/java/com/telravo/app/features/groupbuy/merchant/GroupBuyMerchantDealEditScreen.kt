/*
 * Renders the merchant editor for creating or editing a group-buy deal and maps a loaded deal into
 * the editable form it shows. The screen model exposes state flows that Content collects; every
 * field edit goes back through model.editForm or a model update method that takes an index and a
 * copy transform, and the new form then flows back in and recomposes. The section helpers read the
 * same form, some as a plain value and some through the State object. The lower half holds shared
 * form building blocks, the category tree picker, and date-time checks that are exposed both as
 * String extensions and as plain functions.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.chat.widgets.picker.IosStyleImagePickerSheet
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.merchant.components.MerchantSecondaryButton
import com.telravo.app.features.shop.components.ShopVideoPickerHost
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.KeyboardType
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantField
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import com.telravo.app.api.model.GroupBuyMerchantStore
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.telravo.app.api.model.GroupBuyMerchantCategoryNode
import com.telravo.app.api.model.GroupBuyMerchantDeal
import com.telravo.app.features.groupbuy.components.groupBuyCardShape
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults

/**
 * A blank dealId puts the screen in create mode. Any other value is passed to the screen model as
 * the deal to edit and makes isEdit true.
 */
class GroupBuyMerchantDealEditScreen(
    val dealId: String = ""
) : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model per screen instance across recompositions, so the
        // loading and editing state survives while the screen stays on the navigator stack.
        val model = rememberScreenModel { GroupBuyMerchantDealEditScreenModel(dealId) }
        // formState is kept as the State object as well as delegated into form. The group,
        // validity, refund, store and notice helpers take the State and read .value themselves,
        // while the other sections get the plain snapshot.
        val formState = model.form.collectAsState()
        val form by formState
        // The store list is also passed on as State, so StoreList reads the current list when it
        // composes.
        val storesState = model.stores.collectAsState()
        val categories by model.categories.collectAsState()
        val deal by model.deal.collectAsState()
        val loading by model.loading.collectAsState()
        val saving by model.saving.collectAsState()
        val submitting by model.submitting.collectAsState()
        val uploading by model.uploading.collectAsState()
        val videoUploading by model.videoUploading.collectAsState()
        val videoPickerVisible by model.videoPickerVisible.collectAsState()
        val pickerTarget by model.pickerTarget.collectAsState()
        val error by model.error.collectAsState()
        val done by model.done.collectAsState()
        val expired by model.expired.collectAsState()

        // Dialog visibility is local composition state, not model state, so it resets whenever the
        // screen leaves composition.
        var categoryDialogVisible by remember { mutableStateOf(false) }
        val isEdit = dealId.isNotBlank()

        // The effect is keyed on done, so it runs on first composition and on each change, and
        // pops only when done is true.
        LaunchedEffect(done) {
            if (done) AppNavigator.pop()
        }
        // Losing the session swaps the whole back stack for the login screen, so the user cannot
        // navigate back into the editor.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.replaceAll(GroupBuyMerchantLoginScreen())
        }

        // A null deal, as in create mode or before loading ends, counts as unlocked. Only an
        // explicit isLocked of true hides the save buttons.
        val locked = deal?.isLocked == true

        Box(Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .background(GroupBuyColors.pageBg)
            ) {
                // In create mode the trailing label always reads as draft. Its colour still comes
                // from gbMerchantDealStatusColor, which receives 0 when there is no deal.
                GroupBuyTopBar(
                    title = if (isEdit) "编辑套餐" else "新建套餐",
                    onBack = { AppNavigator.pop() },
                    trailing = {
                        val dealStatus = deal?.status ?: 0
                        Text(
                            if (isEdit) gbMerchantDealStatusText(dealStatus) else "草稿",
                            color = gbMerchantDealStatusColor(dealStatus),
                            fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 10.dp)
                        )
                    }
                )
                // While loading, the labelled return leaves only the Column lambda: the form body
                // is skipped, but the dialog and picker overlays in the enclosing Box are still
                // composed below.
                if (loading) {
                    GroupBuyLoading(Modifier.weight(1f))
                    return@Column
                }

                // The body takes the remaining height with weight(1f) and scrolls on its own, so
                // the top bar stays fixed while sections of any length scroll under it.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(all = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // 10: under review, 30: on sale, 50: forced off by the platform, 20: rejected
                    when (deal?.status) {
                        10 -> GbEditNotice("商品正在审核中，审核完成前不能修改。")
                        30 -> GbEditNotice("商品已上架，请先在商品列表下架后再修改。库存和价格可直接在「库存 / 价格」里调整。")
                        50 -> GbEditNotice("商品已被平台强制下架，请联系平台客服处理。")
                        // A rejected deal shows the reason only when one is present and non-blank;
                        // other status codes, or none, add no notice.
                        20 -> deal?.rejectReason?.takeIf { it.isNotBlank() }?.let {
                            GbEditNotice("上次审核未通过：$it")
                        }
                    }

                    GbEditSection("基础信息") {
                        // Removing a gallery image filters by position, not by URL, so if the same
                        // URL appears twice only the tapped copy is dropped.
                        GbDealImageField(
                            form = form,
                            uploading = uploading,
                            videoUploading = videoUploading,
                            onPickCover = { model.pickCover() },
                            onPickDetail = { model.pickImages() },
                            onRemoveCover = { model.editForm { f -> f.copy(coverUrl = "") } },
                            onRemoveDetail = { i -> model.editForm { f -> f.copy(images = f.images.filterIndexed { j, _ -> j != i }) } },
                            onPickVideo = { model.pickVideo() },
                            onRemoveVideo = { model.removeVideo() }
                        )
                        GbInputField("套餐名称*", form.title, { model.editForm { f -> f.copy(title = it) } })
                        GbInputField("副标题", form.subtitle, { model.editForm { f -> f.copy(subtitle = it) } })
                        // The type codes 1, 2 and 3 also drive the SKU editor: 2 adds voucher face
                        // value and threshold fields, and 3 adds a usage count field.
                        GbFieldLabel("团购类型", required = true)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            listOf(1 to "套餐", 2 to "代金券", 3 to "次卡").forEach { (type, name) ->
                                GbChip(name, form.dealType == type) { model.editForm { f -> f.copy(dealType = type) } }
                            }
                        }
                        // The boolean marks the placeholder case, so the prompt text is drawn in
                        // the hint colour until a category name is set.
                        GbSelectorRow(form.categoryName.ifBlank { "请选择类目" }, form.categoryName.isBlank()) {
                            categoryDialogVisible = true
                        }
                    }

                    GbEditSection("套餐内容") {
                        groupEditorContent(model, formState)
                    }

                    GbEditSection("规格与价格") {
                        skuEditorContent(model, form)
                    }

                    GbEditSection("有效期与使用规则") {
                        validitySection(model, formState)
                    }

                    // Unlike the other sections, this helper builds its own GbEditSection wrapper,
                    // so it is called bare here.
                    reservationSection(model, form)

                    GbEditSection("退款规则") {
                        editSectionContent(model, formState)
                    }

                    GbEditSection("适用门店") {
                        StoreList(storesState, formState, model)
                    }

                    GbEditSection("购买须知") {
                        PurchaseNoticeField(model, formState)
                    }

                    MerchantErrorLine(error)
                    // When the deal is locked, both save buttons are replaced by a hint. This
                    // matches the status notices shown at the top of the body.
                    if (locked) {
                        Text(
                            "当前状态不可保存，请按上方提示处理。",
                            color = GroupBuyColors.hintText,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp)
                        )
                    } else {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            MerchantSecondaryButton(
                                text = "保存草稿",
                                onClick = { model.save(submitAfter = false) },
                                modifier = Modifier.weight(1f)
                            )
                            // Publishing is disabled while any save, submit, image upload or video
                            // upload is in flight. Its spinner follows submitting only.
                            MerchantPrimaryButton(
                                text = "保存并上架",
                                loading = submitting,
                                enabled = !saving && !submitting && !uploading && !videoUploading,
                                modifier = Modifier.weight(1f),
                                onClick = { model.save(submitAfter = true) }
                            )
                        }
                        // The draft save shows progress as this text line instead of a button
                        // spinner.
                        if (saving) {
                            Text("保存中…", color = GroupBuyColors.hintText, fontSize = 11.sp)
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                }
            }

            // The dialog is placed after the page Column inside the Box, so it draws above the
            // form. Selecting writes the id and name together, then closes.
            if (categoryDialogVisible) {
                GbCategoryPickerDialog(
                    categories = categories,
                    selectedId = form.categoryId,
                    onDismiss = { categoryDialogVisible = false },
                    onSelect = { id, name ->
                        model.editForm { f -> f.copy(categoryId = id, categoryName = name) }
                        categoryDialogVisible = false
                    }
                )
            }

            // A non-null target opens the sheet. The "cover" target allows one photo and any other
            // target allows nine. The camera entries only cancel the picker.
            pickerTarget?.let { target ->
                IosStyleImagePickerSheet(
                    visible = true,
                    maxSelectCount = if (target == "cover") 1 else 9,
                    onDismiss = { model.cancelPicker() },
                    onCameraClick = { model.cancelPicker() },
                    onVideoCameraClick = { model.cancelPicker() },
                    onConfirm = { photos -> model.onPhotosPicked(photos) },
                    confirmText = "上传"
                )
            }

            // The video picker host is always composed, and the model's flag alone decides whether
            // it shows.
            ShopVideoPickerHost(
                visible = videoPickerVisible,
                onDismiss = { model.cancelVideoPicker() },
                onConfirm = { photo -> model.onVideoPicked(photo) }
            )
        }
    }

    // Draws the editable groups of the deal form, their items and their buttons.
    @Composable
    private fun ColumnScope.groupEditorContent(
        model: GroupBuyMerchantDealEditScreenModel,
        state: State<GroupBuyMerchantDealForm>
    ) {
        // Reads the form through the State on each access. Each group and item is addressed by its
        // current list position, and callbacks are rebuilt with fresh indices after any insert or
        // removal.
        currentForm(state).contents.forEachIndexed { groupIndex, group ->
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MerchantField(
                        value = group.groupName,
                        onValueChange = { model.updateGroupName(groupIndex, it) },
                        placeholder = "分组名，如：荤菜",
                        modifier = Modifier.weight(1f)
                    )
                    // The delete link appears only while there are at least two groups, so the UI
                    // never offers to remove the last one.
                    if (currentForm(state).contents.size > 1) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "删除分组",
                            color = GroupBuyColors.accent,
                            fontSize = 12.sp,
                            modifier = Modifier.groupBuyClickable { model.removeGroup(groupIndex) }
                        )
                    }
                }
                // Each item card edits through updateItem with the group index, the item index and
                // a copy transform of that one item.
                group.items.forEachIndexed { itemIndex, item ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                GroupBuyColors.searchBg,
                                RoundedCornerShape(10.dp)
                            )
                            .padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            MerchantField(
                                value = item.name,
                                onValueChange = { model.updateItem(groupIndex, itemIndex) { c -> c.copy(name = it) } },
                                placeholder = "内容名称，如：精品肥牛",
                                modifier = Modifier.weight(1f)
                            )
                            // As with groups, the last item in a group has no delete link, so
                            // every group keeps at least one item row.
                            if (group.items.size > 1) {
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    "删除",
                                    color = GroupBuyColors.accent,
                                    fontSize = 12.sp,
                                    modifier = Modifier.groupBuyClickable { model.removeItem(groupIndex, itemIndex) }
                                )
                            }
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Quantity uses a decimal keyboard but is stored as typed. The text is
                            // not filtered here.
                            GbMiniField(
                                value = item.quantity,
                                hint = "数量",
                                keyboardType = KeyboardType.Decimal,
                                onValueChange = { model.updateItem(groupIndex, itemIndex) { c -> c.copy(quantity = it) } },
                                modifier = Modifier.weight(1f)
                            )
                            GbMiniField(
                                value = item.unit,
                                hint = "单位",
                                onValueChange = { model.updateItem(groupIndex, itemIndex) { c -> c.copy(unit = it) } },
                                modifier = Modifier.weight(1f)
                            )
                            // The value field gets weight 1.2 against 1 for the others, so it is
                            // slightly wider than quantity and unit.
                            GbMiniField(
                                value = item.valueYuan,
                                hint = "价值(元)",
                                keyboardType = KeyboardType.Decimal,
                                onValueChange = { model.updateItem(groupIndex, itemIndex) { c -> c.copy(valueYuan = it) } },
                                modifier = Modifier.weight(1.2f)
                            )
                        }
                    }
                }
                GbSmallButton("＋ 添加内容项") { model.addItem(groupIndex) }
            }
        }
        GbSmallButton("＋ 添加分组") { model.addGroup() }
    }


    // Validity-period, time-slot, weekday and holiday-rule section of the editor.
    @Composable
    private fun ColumnScope.validitySection(
        model: GroupBuyMerchantDealEditScreenModel,
        state: State<GroupBuyMerchantDealForm>,
    ) {
        // validityType 1 means a fixed start and end; 2 means a number of days after purchase.
        GbFieldLabel("有效期类型", required = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            GbChip("固定日期区间", state.value.validityType == 1, onClick = {
                model.editForm { it.copy(validityType = 1) }
            })
            GbChip("购买后 N 天", state.value.validityType == 2, onClick = {
                model.editForm { it.copy(validityType = 2) }
            })
        }
        // Any type other than 1 falls to the days branch. The placeholder shows the
        // minute-precision format that normalizeGbDateTime pads with seconds.
        if (state.value.validityType == 1) {
            GbFieldLabel("开始时间", required = true)
            MerchantField(state.value.validStartTime, { v -> model.editForm { it.copy(validStartTime = v) } }, "yyyy-MM-dd HH:mm")
            GbFieldLabel("结束时间", required = true)
            MerchantField(state.value.validEndTime, { v -> model.editForm { it.copy(validEndTime = v) } }, "yyyy-MM-dd HH:mm")
        } else {
            GbFieldLabel("购买后有效天数", required = true)
            // Non-digit characters are dropped on every keystroke, so "18a0" is stored as "180".
            MerchantField(
                state.value.validDays,
                { v -> model.editForm { it.copy(validDays = v.filter(Char::isDigit)) } },
                "如 180",
                keyboardType = KeyboardType.Number,
            )
        }

        GbFieldLabel("可用时段")
        // Each time rule row edits by index. The hint doubles as the label because GbMiniField
        // defaults label to hint.
        state.value.timeRules.forEachIndexed { idx, rule ->
            Row(
                Modifier.padding(vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                GbMiniField(rule.start, "10:00", modifier = Modifier.weight(1f)) { v ->
                    model.updateTimeRule(idx) { it.copy(start = v) }
                }
                Text("至", color = GroupBuyColors.subText, fontSize = 12.sp)
                GbMiniField(rule.end, "22:00", modifier = Modifier.weight(1f)) { v ->
                    model.updateTimeRule(idx) { it.copy(end = v) }
                }
                // The delete link appears only when at least two slots exist, so one time rule
                // always remains.
                if (state.value.timeRules.size > 1) {
                    Text(
                        "删除",
                        color = GroupBuyColors.accent,
                        fontSize = 12.sp,
                        modifier = Modifier.groupBuyClickable { model.removeTimeRule(idx) },
                    )
                }
            }
        }
        GbSmallButton("＋ 添加时段") { model.addTimeRule() }

        GbFieldLabel("可用星期", required = true)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // weekdays is a bitmask. A day is selected when its bit is set: 127 marks all seven
            // days, and 31 (1+2+4+8+16) marks Monday to Friday. Tapping hands the day's bit to
            // toggleWeekday.
            GB_WEEKDAYS.forEach { (name, bit) ->
                val selected = (state.value.weekdays and bit) != 0
                GbChip(name, selected, true, onClick = { model.toggleWeekday(bit) })
            }
        }

        GbFieldLabel("节假日规则")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Holiday rule codes are 0 for no limit, 1 for not usable on holidays and 2 for
            // holidays only.
            listOf(0 to "不限", 1 to "节假日不可用", 2 to "仅节假日可用").forEach { (value, name) ->
                GbChip(name, state.value.holidayRule == value, onClick = { model.editForm { it.copy(holidayRule = value) } })
            }
        }

    }

    // 核销与预约：每单 / 每人 / 每台设备限购与预约设置。
    @Composable
    private fun ColumnScope.reservationSection(model: GroupBuyMerchantDealEditScreenModel, form: GroupBuyMerchantDealForm) {
        // Limits are kept as digit-only strings. The hints suggest 0 means no limit for per-user
        // and per-device caps.
        GbEditSection(title = "核销与预约") {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // remember(model) keeps one lambda instance while the model is unchanged. This
                // works because the lambda reads the form from editForm's argument, not from the
                // captured form parameter.
                GbMiniField(
                    value = form.maxPerOrder, hint = "10",
                    label = "每单最多", modifier = Modifier.weight(1f),
                    keyboardType = KeyboardType.Number,
                    onValueChange = remember(model) {
                        { v -> model.editForm { f -> f.copy(maxPerOrder = v.filter(Char::isDigit)) } }
                    },
                )
                GbMiniField(
                    value = form.limitPerUser, hint = "0 不限",
                    label = "每人限购", modifier = Modifier.weight(1f),
                    keyboardType = KeyboardType.Number,
                    onValueChange = remember(model) {
                        { v -> model.editForm { f -> f.copy(limitPerUser = v.filter(Char::isDigit)) } }
                    },
                )
                GbMiniField(
                    value = form.limitPerDevice, hint = "0 不限",
                    label = "每台设备", modifier = Modifier.weight(1f),
                    keyboardType = KeyboardType.Number,
                    onValueChange = remember(model) {
                        { v -> model.editForm { f -> f.copy(limitPerDevice = v.filter(Char::isDigit)) } }
                    },
                )
            }
            GbFieldLabel("是否需要预约")
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                GbChip(
                    text = "不需要", selected = !form.reservationRequired,
                    onClick = remember(model) { { model.editForm { f -> f.copy(reservationRequired = false) } } },
                )
                GbChip(
                    text = "需要", selected = form.reservationRequired,
                    onClick = remember(model) { { model.editForm { f -> f.copy(reservationRequired = true) } } },
                )
            }
            // The advance-days field is only shown when a reservation is required.
            if (form.reservationRequired) {
                GbFieldLabel("需提前预约天数")
                // Advance days are filtered to digits like the limits above, so pasting "2天"
                // stores "2".
                MerchantField(
                    value = form.reservationAdvanceDays,
                    onValueChange = remember(model) {
                        { v -> model.editForm { f -> f.copy(reservationAdvanceDays = v.filter(Char::isDigit)) } }
                    },
                    placeholder = "如 1",
                    keyboardType = KeyboardType.Number,
                )
            }
        }
    }

    // 规格与库存：每个规格一行，按下标更新。
    @Composable
    private fun ColumnScope.skuEditorContent(screenModel: GroupBuyMerchantDealEditScreenModel, form: GroupBuyMerchantDealForm) {
            // Each SKU card edits through updateSku or removeSku with its position in form.skus.
            for ((i, gs) in form.skus.withIndex()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(GroupBuyColors.searchBg, RoundedCornerShape(10.dp))
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "规格 ${i + 1}",
                            color = GroupBuyColors.titleText,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        // A non-blank id marks a SKU that already carries an id, as loaded through
                        // toForm, and shows a small created tag. New rows start without one.
                        if (gs.id.isNotBlank()) {
                            Spacer(Modifier.width(6.dp))
                            Text("已创建", color = GroupBuyColors.hintText, fontSize = 10.sp)
                        }
                        Spacer(Modifier.weight(1f))
                        // The last remaining SKU cannot be deleted from here, so the list always
                        // keeps at least one row.
                        if (form.skus.size > 1) {
                            Text(
                                text = "删除",
                                color = GroupBuyColors.accent,
                                fontSize = 12.sp,
                                modifier = Modifier.groupBuyClickable { screenModel.removeSku(i) },
                            )
                        }
                    }
                    MerchantField(
                        value = gs.specName,
                        onValueChange = { v ->
                            screenModel.updateSku(i) { it.copy(specName = v) }
                        },
                        placeholder = "规格名称，如：双人餐",
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Prices are edited as yuan strings. toForm fills them from cent amounts
                        // through gbMerchantYuanInput.
                        GbMiniField(
                            value = gs.saleYuan,
                            hint = "销售价(元)",
                            modifier = Modifier.weight(1f),
                            keyboardType = KeyboardType.Decimal,
                            onValueChange = { v ->
                                screenModel.updateSku(i) { it.copy(saleYuan = v) }
                            },
                        )
                        GbMiniField(
                            value = gs.originalYuan,
                            hint = "门市价(元)",
                            modifier = Modifier.weight(1f),
                            keyboardType = KeyboardType.Decimal,
                            onValueChange = { v ->
                                screenModel.updateSku(i) { it.copy(originalYuan = v) }
                            },
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Stock and per-SKU limit use a number keyboard but, unlike the
                        // reservation fields, keep the raw text.
                        GbMiniField(
                            value = gs.stock,
                            hint = "库存",
                            modifier = Modifier.weight(1f),
                            keyboardType = KeyboardType.Number,
                            onValueChange = { v ->
                                screenModel.updateSku(i) { it.copy(stock = v) }
                            },
                        )
                        GbMiniField(
                            value = gs.limitPerUser,
                            hint = "每人限购",
                            modifier = Modifier.weight(1f),
                            keyboardType = KeyboardType.Number,
                            onValueChange = { v ->
                                screenModel.updateSku(i) { it.copy(limitPerUser = v) }
                            },
                        )
                        // The usage count field appears only for type 3 deals and shares the row
                        // with stock and limit.
                        if (form.dealType == 3) {
                            GbMiniField(
                                value = gs.totalUses,
                                hint = "可用次数",
                                modifier = Modifier.weight(1f),
                                keyboardType = KeyboardType.Number,
                                onValueChange = { v ->
                                    screenModel.updateSku(i) { it.copy(totalUses = v) }
                                },
                            )
                        }
                    }
                    // Voucher deals (type 2) get an extra row for face value and spending
                    // threshold.
                    if (form.dealType == 2) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            GbMiniField(
                                value = gs.faceValueYuan,
                                hint = "券面值(元)",
                                modifier = Modifier.weight(1f),
                                keyboardType = KeyboardType.Decimal,
                                onValueChange = { v ->
                                    screenModel.updateSku(i) { it.copy(faceValueYuan = v) }
                                },
                            )
                            GbMiniField(
                                value = gs.thresholdYuan,
                                hint = "使用门槛(元)",
                                modifier = Modifier.weight(1f),
                                keyboardType = KeyboardType.Decimal,
                                onValueChange = { v ->
                                    screenModel.updateSku(i) { it.copy(thresholdYuan = v) }
                                },
                            )
                        }
                    }
                }
            }
            GbSmallButton(text = "＋ 添加规格", onClick = screenModel::addSku)
            Text(
                text = "上架后库存和价格仍可在「库存 / 价格」里单独调整。",
                color = GroupBuyColors.hintText,
                fontSize = 11.sp,
            )
    }

    @Composable
    private fun ColumnScope.StoreList(
        stores: androidx.compose.runtime.State<List<GroupBuyMerchantStore>>,
        form: androidx.compose.runtime.State<GroupBuyMerchantDealForm>,
        model: GroupBuyMerchantDealEditScreenModel,
    ) {
        // An empty list shows a prompt to create a store first. The loop below then draws nothing.
        val readStores = stores.value
        if (readStores.isEmpty()) {
            Text("还没有可用门店，请先在商家中心创建门店。", color = GroupBuyColors.hintText, fontSize = 12.sp)
        }
        // Selection is membership of store.id in form.storeIds. Tapping anywhere on the row
        // toggles it through the model.
        readStores.forEach { store ->
            val selected = form.value.storeIds.contains(store.id)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (selected) GroupBuyColors.accentSoft else GroupBuyColors.searchBg,
                        RoundedCornerShape(10.dp),
                    )
                    .groupBuyClickable(onClick = { model.toggleStore(store.id) })
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        text = store.name.ifBlank { "未命名门店" },
                        color = GroupBuyColors.titleText,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = store.address,
                        color = GroupBuyColors.hintText,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(
                    if (selected) "已选" else "选择",
                    color = if (selected) GroupBuyColors.accent else GroupBuyColors.subText,
                    fontSize = 12.sp,
                )
            }
        }
    }

    @Composable
    private fun ColumnScope.PurchaseNoticeField(
        model: GroupBuyMerchantDealEditScreenModel,
        form: androidx.compose.runtime.State<GroupBuyMerchantDealForm>,
    ) {
        // The notice is one multi-line text, one rule per line. toForm builds it by joining the
        // deal's notice list with newlines.
        MerchantField(
            value = form.value.purchaseNotice,
            onValueChange = { v -> model.editForm { it.copy(purchaseNotice = v) } },
            placeholder = "每行一条，例如：\n每桌限用 2 张\n不可与店内其他优惠同享",
            minLines = 5,
        )
    }

    // Closes the category picker and writes the chosen category into the form.
    private fun onCategoryPicked(
        model: GroupBuyMerchantDealEditScreenModel,
        categoryPickerVisible: MutableState<Boolean>,
        id: String,
        name: String,
    ) {
        categoryPickerVisible.value = false
        model.editForm { it.copy(categoryId = id, categoryName = name) }
    }

}

// Refund options of the deal form
@Composable
private fun ColumnScope.editSectionContent(
    model: GroupBuyMerchantDealEditScreenModel,
    state: State<GroupBuyMerchantDealForm>,
) {
                            // The delegate reads state.value on each access, so the refund fields
                            // always reflect the latest form when this composes.
                            val form by state
                            // Each yes/no pair writes one boolean through editForm.
                            GbChipRow("未使用可退", form.unusedRefundable) { checked -> model.editForm { it.copy(unusedRefundable = checked) } }
                            GbChipRow("过期自动退", form.expireAutoRefund) { checked -> model.editForm { it.copy(expireAutoRefund = checked) } }
                            GbChipRow("支持部分退款", form.partialRefundEnabled) { checked -> model.editForm { it.copy(partialRefundEnabled = checked) } }
                            GbFieldLabel("退款审核方式")
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                // refundAuditMode 1 means automatic refund and 2 means merchant
                                // review. toForm defaults to 1 when the deal has no refund policy.
                                GbChip(
                                    text = "自动退款",
                                    selected = form.refundAuditMode == 1,
                                ) { model.editForm { it.copy(refundAuditMode = 1) } }
                                GbChip(
                                    text = "商家审核",
                                    selected = form.refundAuditMode == 2,
                                ) { model.editForm { it.copy(refundAuditMode = 2) } }
                            }
}

/**
 * Monday to Sunday map to bits 0 through 6 (values 1 to 64). Their OR, 127, is the all-week
 * default used by toForm.
 */
internal val GB_WEEKDAYS: List<Pair<String, Int>> = listOf(
    "一" to (1 shl 0), "二" to (1 shl 1), "三" to (1 shl 2), "四" to (1 shl 3),
    "五" to (1 shl 4), "六" to (1 shl 5), "日" to (1 shl 6),
)

/**
 * Converts the API deal into the string-based form. It keeps type-1 media with non-blank URLs as
 * gallery images and takes the first type-2 media URL as the video. Each list (groups, items,
 * SKUs, time rules) falls back to one blank entry when empty, so every editor always has a row.
 * Cent amounts become yuan strings, and counts become plain decimal text.
 */
internal fun GroupBuyMerchantDeal.toForm(categories: List<GroupBuyMerchantCategoryNode>): GroupBuyMerchantDealForm {
    // 媒体类型：1 = 图片，2 = 视频
    val imageUrls = media
        .filter { it.type == 1 && it.url.isNotBlank() }
        .map { it.url }
    // Defaults: an unknown deal type becomes 1, and validDays of 0 or less becomes "180". A "-"
    // from gbMerchantTimeText becomes an empty field. useWeekdays of 0 becomes 127. Store ids come
    // from store objects when any exist, otherwise from storeIds, with blanks dropped and
    // duplicates merged into a set.
    return GroupBuyMerchantDealForm(
        title = title,
        subtitle = subtitle,
        categoryId = categoryId,
        categoryName = findGbCategoryName(categories, categoryId),
        dealType = dealType.takeIf { it in 1..3 } ?: 1,
        coverUrl = coverUrl,
        images = imageUrls,
        videoUrl = media.firstOrNull { it.type == 2 }?.url.orEmpty(),
        storeIds = (if (stores.isNotEmpty()) stores.map { it.id } else storeIds)
            .filter { it.isNotBlank() }
            .toSet(),
        contents = contents.map { group ->
            GbDealContentForm(
                groupName = group.groupName,
                items = group.items.map { item ->
                    GbDealItemForm(
                        name = item.name,
                        quantity = gbMerchantPlainNumber(item.quantity),
                        unit = item.unit.ifBlank { "份" },
                        valueYuan = gbMerchantYuanInput(item.valueCents),
                    )
                }.ifEmpty { listOf(GbDealItemForm()) },
            )
        }.ifEmpty { listOf(GbDealContentForm()) },
        skus = skus.map { sku ->
            GbDealSkuForm(
                id = sku.id,
                skuCode = sku.skuCode,
                specName = sku.specName,
                saleYuan = gbMerchantYuanInput(sku.salePriceCents),
                originalYuan = gbMerchantYuanInput(sku.originalPriceCents),
                stock = sku.stock.toString(),
                limitPerUser = sku.limitPerUser.toString(),
                totalUses = sku.totalUses.toString(),
                faceValueYuan = gbMerchantYuanInput(sku.faceValueCents),
                thresholdYuan = gbMerchantYuanInput(sku.thresholdCents),
            )
        }.ifEmpty { listOf(GbDealSkuForm()) },
        validityType = validityType,
        validDays = if (validDays > 0) validDays.toString() else "180",
        validStartTime = gbMerchantTimeText(validStartTime).takeUnless { it == "-" }.orEmpty(),
        validEndTime = gbMerchantTimeText(validEndTime).takeUnless { it == "-" }.orEmpty(),
        timeRules = useTimeRules.map { GbDealTimeRuleForm(it.start, it.end) }.ifEmpty { listOf(GbDealTimeRuleForm()) },
        weekdays = useWeekdays.takeIf { it != 0 } ?: 127,
        holidayRule = holidayRule,
        maxPerOrder = maxPerOrder.toString(),
        limitPerUser = limitPerUser.toString(),
        limitPerDevice = limitPerDevice.toString(),
        unusedRefundable = refundPolicy?.unusedRefundable ?: true,
        expireAutoRefund = refundPolicy?.expireAutoRefund ?: true,
        partialRefundEnabled = refundPolicy?.partialRefundEnabled ?: false,
        refundAuditMode = refundPolicy?.refundAuditMode ?: 1,
        reservationRequired = reservationRequired == 1,
        reservationAdvanceDays = reservationAdvanceDays.toString(),
        purchaseNotice = purchaseNotice.joinToString("\n"),
    )
}

/**
 * Looks up a category name by searching the tree depth-first in pre-order. Ids are compared as
 * strings, and an empty string means not found.
 */
private fun findGbCategoryName(
    categories: List<GroupBuyMerchantCategoryNode>,
    id: String,
): String {
    // A blank id returns at once without walking the tree.
    if (id.isBlank()) return ""
    // walk returns the first non-blank name found in a node's subtree, so an earlier sibling's
    // match wins over a later one.
    fun walk(nodes: List<GroupBuyMerchantCategoryNode>): String {
        for (node in nodes) {
            if (node.id.toString() == id) return node.name
            val nested = walk(node.children)
            if (nested.isNotBlank()) return nested
        }
        return ""
    }
    return walk(categories)
}

/**
 * Formats a quantity for editing. Whole values drop the fraction, so 2.0 gives "2" and 1.5 gives
 * "1.5". NaN and infinity become "1". Values outside Int range fail the equality test and use
 * Double.toString.
 */
private fun gbMerchantPlainNumber(value: Double): String = when {
    value.isNaN() || value.isInfinite() -> "1"
    value == value.toInt().toDouble() -> value.toInt().toString()
    else -> value.toString()
}

// ===========================================================================
// 通用表单积木
// ===========================================================================

@Composable
internal fun GbEditSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Every section is a full-width card with a title, with its content placed in the same column
    // at 8dp spacing.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(GroupBuyColors.cardBg, groupBuyCardShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            title,
            color = GroupBuyColors.titleText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        content()
    }
}

@Composable
internal fun GbEditNotice(text: String) {
    // The same soft accent style is used for all status notices above the form.
    Text(
        text,
        modifier = Modifier.fillMaxWidth()
            .background(GroupBuyColors.accentSoft, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 9.dp),
        color = GroupBuyColors.accent,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

@Composable
internal fun GbFieldLabel(text: String, required: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = GroupBuyColors.subText, fontSize = 13.sp)
        // A required field gets an accent-coloured star after its label.
        if (required) Text(" *", color = GroupBuyColors.accent, fontSize = 13.sp)
    }
}

/**
 * label defaults to hint, so one string can serve both. onValueChange comes last so callers can
 * pass it as a trailing lambda.
 */
@Composable
private fun GbMiniField(
    value: String,
    hint: String,
    label: String = hint,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = GroupBuyColors.hintText, fontSize = 10.sp, maxLines = 1)
        MerchantField(value, onValueChange, hint, keyboardType = keyboardType)
    }
}

/** 选择器行：值 + 右箭头。 */
@Composable
internal fun GbSelectorRow(value: String, placeholder: Boolean, onClick: () -> Unit) {
    // Background comes before the click modifier and padding after, so the whole padded row
    // responds to taps.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
            .groupBuyClickable(onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            value,
            modifier = Modifier.weight(1f),
            color = if (placeholder) GroupBuyColors.hintText else GroupBuyColors.titleText,
            fontSize = 15.sp,
        )
        Text("›", color = GroupBuyColors.hintText, fontSize = 18.sp)
    }
}

/** 胶囊选中徽标;selected 用 accent soft + 边框。 */
@Composable
internal fun GbChip(text: String, selected: Boolean, compact: Boolean = false, onClick: () -> Unit) {
    // Selected chips get the soft accent background plus a thin accent border, and others a plain
    // tag background. compact narrows the padding from 12 to 9dp and the font from 13 to 12sp.
    Text(
        text,
        modifier = Modifier
            .then(
                if (selected) {
                    Modifier
                        .background(GroupBuyColors.accentSoft, RoundedCornerShape(14.dp))
                        .border(
                            0.5.dp,
                            GroupBuyColors.accentBorder,
                            RoundedCornerShape(14.dp),
                        )
                } else {
                    Modifier.background(GroupBuyColors.tagBg, RoundedCornerShape(14.dp))
                },
            )
            .groupBuyClickable(onClick)
            .padding(horizontal = if (compact) 9.dp else 12.dp, vertical = 6.dp),
        color = if (selected) GroupBuyColors.accent else GroupBuyColors.subText,
        fontSize = if (compact) 12.sp else 13.sp,
        maxLines = 1,
    )
}

/** 标签 + 是 / 否 一行（开关项）。 */
@Composable
internal fun GbChipRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Exactly one of the two chips is selected, and each writes its fixed value, so tapping the
    // selected one writes the same value again.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = GroupBuyColors.subText, fontSize = 13.sp)
        GbChip("是", selected = checked, compact = true) { onCheckedChange(true) }
        Spacer(Modifier.width(6.dp))
        GbChip("否", selected = !checked, compact = true) { onCheckedChange(false) }
    }
}

@Composable
internal fun GbSmallButton(text: String, danger: Boolean = false, onClick: () -> Unit) {
    // danger switches to the accent colours, as used for media delete buttons.
    Text(
        text,
        modifier = Modifier
            .background(if (danger) GroupBuyColors.accentSoft else GroupBuyColors.tagBg, RoundedCornerShape(14.dp))
            .groupBuyClickable(onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (danger) GroupBuyColors.accent else GroupBuyColors.titleText,
        fontSize = 12.sp,
    )
}

/** 类目选择弹窗：递归列出类目树。 */
@Composable
internal fun GbCategoryPickerDialog(
    categories: List<GroupBuyMerchantCategoryNode>,
    selectedId: String,
    onDismiss: () -> Unit,
    onSelect: (id: String, name: String) -> Unit,
) {
    // The only dialog button cancels. A category is chosen by tapping an option, which calls
    // onSelect. The list is capped at 400dp and scrolls.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("选择团购类目") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                if (categories.isEmpty()) {
                    Text("暂无可选类目", color = GroupBuyColors.hintText, fontSize = 13.sp)
                }
                // Top-level nodes start at depth 0, and each option draws its own children below
                // it.
                categories.forEach { node -> GbCategoryOption(node, 0, selectedId, onSelect) }
            }
        },
    )
}

@Composable
private fun GbCategoryOption(
    node: GroupBuyMerchantCategoryNode,
    depth: Int,
    selectedId: String,
    onSelect: (id: String, name: String) -> Unit,
) {
    // Ids are compared as strings to match the form's categoryId. Indent grows 16dp per level:
    // depth 2 starts at 8 + 32 = 40dp.
    val selected = node.id.toString() == selectedId
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (selected) GroupBuyColors.accentSoft else Color.Transparent, RoundedCornerShape(8.dp))
            .groupBuyClickable { onSelect(node.id.toString(), node.name) }
            .padding(start = (8 + depth * 16).dp, top = 9.dp, end = 8.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            node.name,
            modifier = Modifier.weight(1f),
            color = if (selected) GroupBuyColors.accent else GroupBuyColors.titleText,
            fontSize = 14.sp,
        )
        if (selected) Text("已选", color = GroupBuyColors.accent, fontSize = 11.sp)
    }
    // Children are drawn right after their parent, so the whole tree is shown expanded in
    // pre-order and any node at any depth can be selected.
    node.children.forEach { child -> GbCategoryOption(child, depth + 1, selectedId, onSelect) }
}

// ===========================================================================
// 文本校验
// ===========================================================================

private val GB_DATETIME_REGEX = Regex("""^\d{4}-\d{2}-\d{2}[ T]\d{2}:\d{2}(:\d{2})?$""")
/**
 * After trimming, the input must be a four-digit year, two-digit month and day, a space or 'T',
 * then hours and minutes, with optional seconds. JvmName keeps this extension apart from the
 * same-named top-level function, since both would otherwise compile to the same JVM signature.
 */
@JvmName("isGbDateTimeExt")
internal fun String.isGbDateTime(): Boolean = trim().matches(GB_DATETIME_REGEX)
/**
 * Plain-function form of the check for callers that do not use the extension.
 */
internal fun isGbDateTime(value: String): Boolean = value.isGbDateTime()
@JvmName("normalizeGbDateTimeExt")
internal fun String.normalizeGbDateTime(): String {
    // Trims and turns a 'T' separator into a space. A 16-character result, the yyyy-MM-dd HH:mm
    // shape, gets ":00" appended. Any other length, valid or not, is returned as is, so the format
    // check has to run separately.
    val value = trim().replace('T', ' ')
    return when (value.length) {
        16 -> "$value:00" // yyyy-MM-dd HH:mm → 补秒
        else -> value
    }
}
/**
 * Plain-function form of the normalizer for callers that do not use the extension.
 */
internal fun normalizeGbDateTime(value: String): String = value.normalizeGbDateTime()

/**
 * Reading .value inside the calling composable subscribes it to form changes.
 */
private fun currentForm(state: State<GroupBuyMerchantDealForm>): GroupBuyMerchantDealForm = state.value

/** 标签 + 单个输入框。 */
@Composable
private fun GbInputField(label: String, value: String, onValueChange: (String) -> Unit, minLines: Int = 1) {
    GbFieldLabel(label)
    // maxLines is at least 1 and matches minLines, so the default is a single-line field and a
    // larger minLines gives a fixed-height box.
    MerchantField(value, onValueChange, maxLines = maxOf(1, minLines), minLines = minLines)
}

/** 封面、图集与视频：已上传的可删除，末尾是添加入口。 */
@Composable
private fun GbDealImageField(
    form: GroupBuyMerchantDealForm,
    uploading: Boolean,
    videoUploading: Boolean,
    onPickCover: () -> Unit,
    onPickDetail: () -> Unit,
    onRemoveCover: () -> Unit,
    onRemoveDetail: (Int) -> Unit,
    onPickVideo: () -> Unit,
    onRemoveVideo: () -> Unit,
) {
    GbFieldLabel("封面", required = true)
    // The cover slot shows either an upload button or the current file row, never both. The shared
    // uploading flag also relabels the gallery button.
    if (form.coverUrl.isBlank()) {
        GbSmallButton(if (uploading) "上传中…" else "＋ 上传封面", onClick = onPickCover)
    } else {
        GbMediaRow(form.coverUrl, onRemoveCover)
    }
    GbFieldLabel("图集（${form.images.size}/9）")
    form.images.forEachIndexed { i, url -> GbMediaRow(url) { onRemoveDetail(i) } }
    // The add button is hidden once nine images are present, matching the nine shown in the label.
    if (form.images.size < 9) GbSmallButton(if (uploading) "上传中…" else "＋ 添加图片", onClick = onPickDetail)
    GbFieldLabel("视频")
    // While a video uploads, the progress text replaces both the add button and any existing video
    // row.
    when {
        videoUploading -> Text("视频上传中…", color = GroupBuyColors.hintText, fontSize = 12.sp)
        form.videoUrl.isBlank() -> GbSmallButton("＋ 上传视频", onClick = onPickVideo)
        else -> GbMediaRow(form.videoUrl, onRemoveVideo)
    }
}

@Composable
private fun GbMediaRow(url: String, onRemove: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only the part after the last '/' is shown, so a URL ending in a slash shows an empty
        // name.
        Text(url.substringAfterLast('/'), Modifier.weight(1f), color = GroupBuyColors.subText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        GbSmallButton("删除", danger = true, onClick = onRemove)
    }
}
