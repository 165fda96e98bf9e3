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

class GroupBuyMerchantDealEditScreen(
    val dealId: String = ""
) : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps the same model across recompositions; a blank dealId builds a
        // model for a new deal.
        val model = rememberScreenModel { GroupBuyMerchantDealEditScreenModel(dealId) }
        val form by model.form.collectAsState()
        val categories by model.categories.collectAsState()
        val stores by model.stores.collectAsState()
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

        // Only this screen decides whether the dialog is open, so this flag stays in local UI
        // state and the model does not track it.
        var categoryDialogVisible by remember { mutableStateOf(false) }
        // An empty or blank dealId means create mode, which picks the title, the "草稿" status label
        // and how the status notice behaves.
        val isEdit = dealId.isNotBlank()

        // Keyed on done, so this runs whenever the flag changes; the screen leaves only when it
        // turns true, not on the initial false.
        LaunchedEffect(done) {
            if (done) AppNavigator.pop()
        }
        // When the session has expired, replaceAll clears the whole back stack so Back cannot
        // return to this editor or any merchant screen behind it without logging in again.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.replaceAll(GroupBuyMerchantLoginScreen())
        }

        // A deal that has not loaded, or a new one with no deal, counts as unlocked, so the save
        // buttons show for new deals.
        val locked = deal?.isLocked == true

        Box(Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .background(GroupBuyColors.pageBg)
            ) {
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
                if (loading) {
                    GroupBuyLoading(Modifier.weight(1f))
                    // Returning early skips the whole form while loading, but the top bar above
                    // stays visible.
                    return@Column
                }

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
                        // A rejected deal shows a notice only when the platform gave a non-blank
                        // reason.
                        20 -> deal?.rejectReason?.takeIf { it.isNotBlank() }?.let {
                            GbEditNotice("上次审核未通过：$it")
                        }
                    }

                    GbEditSection("基础信息") {
                        GbDealImageField(
                            form = form,
                            uploading = uploading,
                            videoUploading = videoUploading,
                            onPickCover = { model.openPicker(GbImagePickerTarget.COVER) },
                            onPickDetail = { model.openPicker(GbImagePickerTarget.DETAIL) },
                            onRemoveCover = { model.removeCover() },
                            onRemoveDetail = { model.removeDetail(it) },
                            onPickVideo = { model.openVideoPicker() },
                            onRemoveVideo = { model.removeVideo() }
                        )
                        GbInputField("套餐名称*", form.title, { model.updateForm { f -> f.copy(title = it) } })
                        GbInputField("副标题", form.subtitle, { model.updateForm { f -> f.copy(subtitle = it) } })
                        GbDealCategoryPickerRow(
                            categoryId = form.categoryId,
                            onOpen = { categoryDialogVisible = true }
                        )
                        // Each picker writes its choice into form.attrs under its groupName, so
                        // group names must be unique within a category.
                        model.gbAttrPickers.forEach { pickerCat ->
                            GbAttrPickerInputField(
                                groupName = pickerCat.groupName,
                                categoryId = pickerCat.categoryId,
                                categoryName = pickerCat.categoryName,
                                value = form.attrs[pickerCat.groupName].orEmpty(),
                                onChange = { kw ->
                                    model.onAttrSearchChange(pickerCat.groupName, pickerCat.categoryId, kw)
                                },
                                onPick = { name ->
                                    model.updateForm { f ->
                                        f.copy(attrs = f.attrs + (pickerCat.groupName to name))
                                    }
                                    model.clearAttrOptions(pickerCat.groupName)
                                },
                                options = model.gbAttrOptions[pickerCat.groupName].orEmpty(),
                                loading = pickerCat.groupName in model.gbAttrLoading
                            )
                        }
                        GbInputField("卖点标签", form.tags, { model.updateForm { f -> f.copy(tags = it) } }, minLines = 2)
                    }

                    GbEditSection("套餐内容") {
                        GbInputField("套餐简介", form.description, { model.updateForm { f -> f.copy(description = it) } }, minLines = 3)
                        GbInputField("包含内容*", form.contains, { model.updateForm { f -> f.copy(contains = it) } }, minLines = 3)
                    }

                    GbEditSection("规格与价格") {
                        GbDealSpecsEditor(
                            specs = form.specs,
                            onChange = { specs -> model.updateForm { it.copy(specs = specs) } }
                        )
                    }

                    GbEditSection("有效期与使用规则") {
                        GbDealUseRuleSection(form, model)
                    }

                    GbEditSection("限购与预约") {
                        GbDealPurchasePolicySection(form, model)
                    }

                    GbEditSection("退款规则") {
                        GbRefundPolicyField(
                            value = form.refundPolicy,
                            onChange = { model.updateForm { f -> f.copy(refundPolicy = it) } }
                        )
                    }

                    GbEditSection("适用门店") {
                        GbDealSaleScopeSelector(
                            form = form,
                            stores = stores,
                            onChange = { scope -> model.updateForm { it.copy(saleScope = scope) } }
                        )
                    }

                    GbEditSection("购买须知") {
                        GbInputField("购买须知", form.notice, { model.updateForm { f -> f.copy(notice = it) } }, minLines = 2)
                    }

                    MerchantErrorLine(error)
                    // A locked deal hides both save buttons and shows only this hint.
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
                                onClick = { model.save(submit = false) },
                                modifier = Modifier.weight(1f)
                            )
                            // Submitting stays disabled while a save, submit, image upload or
                            // video upload is running, so a deal cannot be sent before its media
                            // have finished uploading.
                            MerchantPrimaryButton(
                                text = "保存并上架",
                                loading = submitting,
                                enabled = !saving && !submitting && !uploading && !videoUploading,
                                modifier = Modifier.weight(1f),
                                onClick = { model.save(submit = true) }
                            )
                        }
                        if (saving) {
                            Text("保存中…", color = GroupBuyColors.hintText, fontSize = 11.sp)
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                }
            }

            if (categoryDialogVisible) {
                GbCategoryPickerDialog(
                    categories = categories,
                    selectedId = form.categoryId,
                    onDismiss = { categoryDialogVisible = false },
                    onPick = { id, name ->
                        model.updateForm { f ->
                            f.copy(categoryId = id, categoryName = name, attrs = emptyMap())
                        }
                        model.loadGbAttrPickers(id)
                        categoryDialogVisible = false
                    }
                )
            }

            // The sheet exists only while a picker target is set, which is why visible is always
            // true here; clearing the target removes it.
            pickerTarget?.let { target ->
                IosStyleImagePickerSheet(
                    visible = true,
                    maxSelection = if (target == "cover") 1 else 9,
                    onDismiss = { model.cancelPicker() },
                    onPickFinished = { model.cancelPicker() },
                    onPickError = { model.cancelPicker() },
                    onPicked = { photos -> model.onPhotosPicked(photos) },
                    title = "上传"
                )
            }

            ShopVideoPickerHost(
                visible = videoPickerVisible,
                onDismiss = { model.cancelVideoPicker() },
                onPicked = { photo -> model.onVideoPicked(photo) }
            )
        }
    }
}
