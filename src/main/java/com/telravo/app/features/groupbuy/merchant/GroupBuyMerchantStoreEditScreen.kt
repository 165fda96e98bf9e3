/*
 * Renders the create-or-edit form for a group-buy merchant store, while
 * GroupBuyMerchantStoreEditScreenModel holds all of its state as flows. The composable collects
 * the model's form, loading, saving, uploading, pickerTarget, error, done and expired flows and
 * redraws from them. Every field change goes back to the model as a copy lambda through editForm,
 * updateHour, addHour or removeHour, so this screen never mutates the form itself. Image picking
 * is a round trip: pickCover or pickImages sets pickerTarget, which opens the picker sheet, and
 * the chosen photos return through onPhotosPicked. The screen pops itself once the model reports
 * done or expired.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import coil3.compose.AsyncImage

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.chat.widgets.picker.IosStyleImagePickerSheet
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantPrimaryButton

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Add

/**
 * 新增/编辑门店。
 */
data class GroupBuyMerchantStoreEditScreen(
    /** 空串=新增，否则=编辑对应门店。 */
    val storeId: String = "",
) : Screen {
    /**
     * Builds the whole screen from the model's flows; each collected value triggers recomposition
     * when its flow emits.
     */
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen across recompositions, so storeId is
        // only read when the model is first created.
        val model = rememberScreenModel { GroupBuyMerchantStoreEditScreenModel(storeId) }
        val form by model.form.collectAsState()
        val loading by model.loading.collectAsState()
        val saving by model.saving.collectAsState()
        val uploading by model.uploading.collectAsState()
        val pickerTarget by model.pickerTarget.collectAsState()
        val error by model.error.collectAsState()
        val done by model.done.collectAsState()
        val expired by model.expired.collectAsState()
        // A blank storeId such as "" or "  " means create mode. This flag picks the title, the
        // submit button text and whether a load failure shows the retry view.
        val isEdit = storeId.isNotBlank()

        // LaunchedEffect restarts only when done changes; the initial false does nothing, and a
        // switch to true leaves the screen.
        LaunchedEffect(done) {
            if (done) AppNavigator.pop()
        }
        // Same pattern as done: once the model flags expired, the screen pops instead of showing
        // the form.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.pop()
        }

        // A fixed top bar sits over a body that takes the rest of the height through weight(1f) in
        // each branch below.
        Column(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar(title = if (isEdit) "编辑门店" else "新增门店", onBack = { AppNavigator.pop() })
            // Branch order matters: while loading, neither the retry view nor the form is shown,
            // even if an error string is already set.
            when {
                loading -> GroupBuyLoading(modifier = Modifier.weight(1f))
                // 编辑模式且表单未加载成功 → 明确的空态+重试，不展示可提交的空白表单。
                isEdit && form.name.isBlank() && error.isNotBlank() ->
                    Box(Modifier.weight(1f)) {
                        // Retry only calls model.load() again. Whether the form fills in is up to
                        // the model, and this branch stays active while the name is blank and an
                        // error is present.
                        GroupBuyEmptyView(message = error, actionText = "重试", onAction = { model.load() })
                    }
                else -> {
                    // The weight comes before verticalScroll, so the scrolling column is bounded
                    // by the remaining height and does not grow past the screen.
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // 基础信息
                        GbStoreSection("基础信息") {
                            GbStoreLabel("门店名称", required = true)
                            // The 2-128 character limit appears only in the hint. The raw text is
                            // passed straight into the form copy without trimming or length checks
                            // here.
                            GbStoreField(form.name, { v -> model.editForm { it.copy(name = v) } }, "2-128 字，如：荟音咖啡（人民路店）")
                            GbStoreLabel("门店电话")
                            // KeyboardType.Phone only changes the soft keyboard; pasted or typed
                            // non-digit text still reaches the form unchanged.
                            GbStoreField(
                                form.phone, { v -> model.editForm { it.copy(phone = v) } },
                                hint = "顾客联系门店的电话", keyboardType = KeyboardType.Phone,
                            )
                        }
                        // 门店图片
                        GbStoreSection("门店图片") {
                            GbStoreLabel("门店封面")
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    Modifier.size(104.dp, 78.dp).background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp)),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    // A non-blank coverUrl is shown as a cropped preview; a blank
                                    // one shows placeholder text centred in the box.
                                    if (form.coverUrl.isNotBlank()) {
                                        AsyncImage(
                                            model = form.coverUrl, contentDescription = null,
                                            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                                        )
                                    } else {
                                        Text(
                                            "暂无封面", color = GroupBuyColors.hintText, fontSize = 11.sp,
                                            modifier = Modifier.align(Alignment.Center),
                                        )
                                    }
                                }
                                Spacer(Modifier.width(10.dp))
                                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // The upload state wins over the cover state, so with no cover
                                    // and an upload running the label reads "上传中…". Clicks are
                                    // ignored while uploading, so no second picker opens
                                    // mid-upload.
                                    GbStoreSmallButton(
                                        when {
                                            uploading -> "上传中…"
                                            form.coverUrl.isBlank() -> "上传封面"
                                            else -> "更换封面"
                                        },
                                    ) { if (!uploading) model.pickCover() }
                                    // The remove button exists only while a cover is set. Clearing
                                    // coverUrl to "" returns the label above to "上传封面" and hides
                                    // this button again.
                                    if (form.coverUrl.isNotBlank()) {
                                        GbStoreSmallButton("移除", danger = true) {
                                            if (!uploading) model.editForm { it.copy(coverUrl = "") }
                                        }
                                    }
                                }
                            }
                            GbStoreLabel("门店相册（最多 9 张）")
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Each album URL becomes a 72dp cropped tile with a small delete
                                // badge in its top-right corner.
                                itemsIndexed(form.images) { idx, url ->
                                    Box(Modifier.size(72.dp).clip(RoundedCornerShape(10.dp))) {
                                        AsyncImage(
                                            model = url, contentDescription = null,
                                            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                                        )
                                        // The delete badge builds a mutable copy of the image list
                                        // and drops the entry at idx, so the form's own list is
                                        // replaced rather than changed. Taps are ignored during an
                                        // upload.
                                        Box(
                                            Modifier.align(Alignment.TopEnd).padding(3.dp).size(18.dp)
                                                .background(Color.Black.copy(alpha = 0.55f), CircleShape)
                                                .groupBuyClickable { if (!uploading) model.editForm { it.copy(images = it.images.toMutableList().apply { removeAt(idx) }) } },
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            Text("×", color = Color.White, fontSize = 11.sp)
                                        }
                                    }
                                }
                                // The add tile is only appended while fewer than 9 images exist.
                                // For example, 8 images still show the tile, and at 9 the row
                                // holds only images.
                                if (form.images.size < 9) {
                                    item {
                                        Box(
                                            Modifier.size(72.dp)
                                                .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
                                                .groupBuyClickable { if (!uploading) model.pickImages() },
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            // While uploading, the add tile shows text instead of
                                            // the plus icon, and its click is ignored.
                                            if (uploading) {
                                                Text("上传中", color = GroupBuyColors.hintText, fontSize = 11.sp)
                                            } else {
                                                Icon(
                                                    Iconsax.Outline.Add, contentDescription = "添加图片",
                                                    modifier = Modifier.size(22.dp), tint = GroupBuyColors.hintText,
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                            // Explains the display priority: the first album image comes before
                            // the cover in the user-facing store page.
                            Text(
                                "用户端门店详情顶部优先展示相册第一张，没有相册时展示封面。" +
                                    "图片先上传到 OSS，保存门店后生效。",
                                color = GroupBuyColors.hintText, fontSize = 11.sp, lineHeight = 16.sp,
                            )
                        }
                        // 门店位置
                        GbStoreSection("门店位置") {
                            // The address section works with numeric coordinates while the form
                            // keeps lat and lng as text, so values are converted in both
                            // directions here.
                            GroupBuyAddressSection(
                                value = GroupBuyPickedAddress(
                                    province = form.province,
                                    city = form.city,
                                    district = form.district,
                                    address = form.address,
                                    cityCode = form.cityCode,
                                    districtCode = form.districtCode,
                                    lat = form.lat.trim().toDoubleOrNull() ?: 0.0,
                                    lng = form.lng.trim().toDoubleOrNull() ?: 0.0,
                                    poiName = form.poiName,
                                ),
                                onValueChange = { address ->
                                    model.editForm {
                                        // All nine address fields are replaced together from the
                                        // picked value. Coordinates go back to text through
                                        // gbAddressNumberText, so their stored format comes from
                                        // that helper, not from what the user typed.
                                        it.copy(
                                            province = address.province,
                                            city = address.city,
                                            district = address.district,
                                            address = address.address,
                                            cityCode = address.cityCode,
                                            districtCode = address.districtCode,
                                            lat = gbAddressNumberText(address.lat),
                                            lng = gbAddressNumberText(address.lng),
                                            poiName = address.poiName,
                                        )
                                    }
                                },
                            )
                        }
                        // 营业信息
                        GbStoreSection("营业信息") {
                            GbStoreLabel("营业时间", required = true)
                            // One row per opening-hours slot; idx identifies the slot for
                            // updateHour and removeHour.
                            form.hours.forEachIndexed { idx, h ->
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    modifier = Modifier.padding(vertical = 2.dp),
                                ) {
                                    // Start and end are free text; the HH:mm rule and the
                                    // end-after-start rule appear only in the hint below, not in
                                    // this field.
                                    GbStoreField(
                                        h.start, { v -> model.updateHour(idx) { it.copy(start = v) } },
                                        hint = "10:00", modifier = Modifier.weight(1f),
                                    )
                                    Text("至", color = GroupBuyColors.subText, fontSize = 12.sp)
                                    GbStoreField(
                                        h.end, { v -> model.updateHour(idx) { it.copy(end = v) } },
                                        hint = "22:00", modifier = Modifier.weight(1f),
                                    )
                                    // Delete is offered only when more than one slot exists, so
                                    // the UI cannot remove the last slot and the required field
                                    // never becomes an empty list here.
                                    if (form.hours.size > 1) {
                                        Text(
                                            "删除", color = GroupBuyColors.accent, fontSize = 12.sp,
                                            modifier = Modifier.groupBuyClickable { model.removeHour(idx) },
                                        )
                                    }
                                }
                            }
                            // The clickable modifier comes before the padding, so the whole padded
                            // chip area accepts the tap that appends a slot through addHour.
                            Text(
                                "＋ 添加时段",
                                color = GroupBuyColors.titleText,
                                fontSize = 12.sp,
                                modifier = Modifier
                                    .background(GroupBuyColors.tagBg, RoundedCornerShape(14.dp))
                                    .groupBuyClickable { model.addHour() }
                                    .padding(horizontal = 12.dp, vertical = 7.dp),
                            )
                            // Overnight hours are entered as two slots; for example, 22:00-02:00
                            // is split into 22:00-23:59 and 00:00-02:00.
                            Text(
                                "格式为 HH:mm，结束时间必须晚于开始时间；跨天营业请拆成两段" +
                                    "（如 22:00-23:59 与 00:00-02:00）。",
                                color = GroupBuyColors.hintText, fontSize = 11.sp,
                            )
                            GbStoreLabel("标签")
                            // Tags are kept as one comma-separated string, exactly as typed.
                            GbStoreField(
                                form.tags, { v -> model.editForm { it.copy(tags = v) } },
                                "多个标签用逗号分隔，如：免费停车,可自带酒水",
                            )
                            GbStoreLabel("停车信息")
                            GbStoreField(
                                form.parkingInfo, { v -> model.editForm { it.copy(parkingInfo = v) } },
                                hint = "如：商场地下车库，消费满 100 元免 2 小时",
                            )
                            GbStoreLabel("营业状态")
                            // businessStatus 1 selects "营业中" and 2 selects "暂停营业". Any other value
                            // leaves both choices unselected until the user taps one.
                            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                GbStoreChoice(
                                    text = "营业中",
                                    selected = form.businessStatus == 1,
                                    onClick = { model.editForm { it.copy(businessStatus = 1) } },
                                )
                                GbStoreChoice(
                                    text = "暂停营业",
                                    selected = form.businessStatus == 2,
                                    onClick = { model.editForm { it.copy(businessStatus = 2) } },
                                )
                            }
                            // Reminds merchants that platform approval is needed before the store
                            // can operate.
                            Text("门店需平台审核通过后才能营业。", color = GroupBuyColors.hintText, fontSize = 11.sp)
                        }
                        // The same error string also drives the retry view above, so in the form
                        // it appears as an inline line above the submit button.
                        MerchantErrorLine(error)
                        // Submitting is blocked while saving or uploading, so a save cannot start
                        // with image uploads unfinished. The button shows its loading state only
                        // while saving.
                        MerchantPrimaryButton(
                            text = if (isEdit) "保存修改" else "创建门店",
                            enabled = !saving && !uploading, loading = saving,
                            onClick = model::save,
                        )
                        // Reminds merchants that the store stays hidden from users and cannot be
                        // bound to deals until it is approved.
                        Text(
                            "提交后由平台审核，审核通过前门店不会出现在用户端，也不能绑定套餐。",
                            color = GroupBuyColors.hintText, fontSize = 11.sp,
                        )
                        // Adds a little bottom space so the last hint text does not touch the
                        // bottom of the scroll area.
                        Spacer(Modifier.height(6.dp))
                    }
                }
            }
        }

        // 图片选择半屏：封面 1 张，相册最多 9 张。
        pickerTarget?.let { target ->
            val maxCount = if (target == "cover") 1 else 9
            // The sheet is composed only while pickerTarget is non-null. A target of "cover"
            // allows 1 photo and any other target allows 9. All three dismissal callbacks call
            // cancelPicker, and picked photos go to onPhotosPicked.
            IosStyleImagePickerSheet(
                true,
                { model.cancelPicker() },
                { model.cancelPicker() },
                { model.cancelPicker() },
                { photos -> model.onPhotosPicked(photos) },
                "上传",
                maxCount,
            )
        }
    }
}
