/*
 * Renders the merchant onboarding application form as a Voyager screen whose state lives in
 * MerchantApplyScreenModel. Content collects the model's flows into Compose state, triggers
 * loading on entry, and lays out a column of cards that get the current form state and send each
 * edit back through a model method reference. The selected merchant type decides which cards
 * appear: 0 shows only the type picker, 1 adds company and subject cards, and 2 adds the subject
 * card plus an optional license photo. Photo rows call startPick or removePhoto with their slot. A
 * picker host drawn over the column is shown according to pickerVisible and hands its result to
 * onPhotosPicked.
 */
package com.telravo.app.features.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.merchant.components.MerchantAgreementRow
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantNoticeBlock
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.profile.settings.RealNameAuthScreen
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopPickerHost
import com.telravo.app.features.shop.components.ShopTopBar
import com.telravo.app.features.webview.ProtocolWebScreen
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.telravo.app.api.model.ShopCategory
import com.telravo.app.api.model.ShopMerchantApplyOwner
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.shop.components.ShopUploadGrid
import com.telravo.app.features.shop.components.clickableNoRipple
import com.telravo.app.features.shop.components.shopCardShape

/**
 * 入驻申请页。
 *
 * 布局自上而下：
 *   1. 驳回原因区块（有驳回原因时）
 *   2. 店主信息卡
 *   3. 店铺信息卡
 *   4. 经营类目卡
 *   5. 入驻类型卡
 *   6. 类型 1：公司信息卡
 *   7. 开户主体卡（已选类型时）
 *   8. 类型 2：营业执照照片卡（选填）
 *   9. 底部提示
 *  10. 协议勾选行
 *  11. 错误提示 + 提交按钮
 */
class MerchantApplyScreen(private val initialShopName: String = "") : Screen {

    /**
     * Builds the whole page from the model's flows, so any flow change recomposes the parts of the
     * page that read it, and every user action goes straight back to the model.
     */
    @Composable
    override fun Content() {
        // The tag includes initialShopName, so screens opened with different prefilled names get
        // separate models. For example, "merchant_apply:" and "merchant_apply:Tea" do not share
        // form state, while two screens opened with the same name resolve to the same tag.
        val screenModel = rememberScreenModel(tag = "merchant_apply:$initialShopName") {
            MerchantApplyScreenModel(initialShopName)
        }
        val form by screenModel.form.collectAsState()
        val owner by screenModel.owner.collectAsState()
        val pickerVisible by screenModel.pickerVisible.collectAsState()
        // submitting and canSubmit are given an explicit initial value. Until their flows emit,
        // the submit button is therefore disabled and shows no loading state.
        val submitting by screenModel.submitting.collectAsState(false)
        val error by screenModel.error.collectAsState()
        val needRealname by screenModel.needRealname.collectAsState()
        val rejectReason by screenModel.rejectReason.collectAsState()
        val submitted by screenModel.submitted.collectAsState()
        val canSubmit by screenModel.canSubmit.collectAsState(false)
        val categories by screenModel.categories.collectAsState()
        val categoriesLoading by screenModel.categoriesLoading.collectAsState()
        val categoryHint by screenModel.categoryHint.collectAsState()

        KeepMerchantFlowScreen("shop_apply")

        // 进入页面时加载申请信息与类目。
        LaunchedEffect(Unit) {
            // Keyed on Unit, so this runs when Content enters composition rather than on every
            // recomposition. loadCategories is called only after load returns inside the same
            // coroutine.
            screenModel.load()
            screenModel.loadCategories()
        }
        // Keyed on submitted, so it re-runs only when that flag changes. A false value does
        // nothing, and a switch to true shows the success toast and closes the screen once.
        LaunchedEffect(submitted) {
            if (submitted) {
                AppToast.show("入驻申请已提交，请等待平台审核")
                AppNavigator.pop()
            }
        }

        // The outer Box lets ShopPickerHost, placed after the scrolling column, draw on top of the
        // whole page, including the top bar.
        Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ShopColors.pageBg)
        ) {
            ShopTopBar(title = "申请入驻", onBack = { AppNavigator.pop() })
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                // 1. 驳回原因
                if (rejectReason.isNotBlank()) {
                    MerchantNoticeBlock("上次申请未通过", rejectReason)
                    Spacer(modifier = Modifier.height(12.dp))
                }
                // 2. 店主信息
                owner?.let {
                    // owner is nullable. While it is null, the owner card and its spacer are
                    // skipped entirely instead of showing placeholder text.
                    OwnerCard(it)
                    Spacer(modifier = Modifier.height(12.dp))
                }

                // 3. 店铺信息
                ShopInfoCard(form, screenModel)
                Spacer(modifier = Modifier.height(10.dp))

                // 4. 经营类目
                CategoryCard(
                    categories = categories,
                    loading = categoriesLoading,
                    selected = form.categoryIds,
                    hint = categoryHint,
                    onToggle = screenModel::onCategoryToggle,
                    onRetry = screenModel::retryCategories
                )
                Spacer(modifier = Modifier.height(10.dp))

                // 5. 入驻类型
                TypeCard(form.merchantType, screenModel::onMerchantTypeChange)
                // 0 means no type has been chosen yet, and then none of the type-specific cards
                // render. Type 1 shows CompanyCard then SubjectCard, and type 2 shows SubjectCard
                // then the optional license PhotoCard.
                if (form.merchantType != 0) {
                    Spacer(modifier = Modifier.height(10.dp))
                    // 6. 公司信息（仅类型 1）
                    if (form.merchantType == 1) {
                        CompanyCard(form, screenModel)
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                    // 7. 开户主体
                    SubjectCard(form, screenModel)
                    // 8. 营业执照照片（仅类型 2，选填）
                    if (form.merchantType == 2) {
                        Spacer(modifier = Modifier.height(10.dp))
                        // This card and CompanyCard both read ApplyPhotoSlot.LICENSE. After
                        // switching type, the picture shown here is whatever the model still holds
                        // in that slot.
                        PhotoCard(
                            label = "营业执照照片",
                            hint = "选填。个体工商户可上传，普通个人不需要",
                            slot = ApplyPhotoSlot.LICENSE,
                            photos = form.photos,
                            model = screenModel
                        )
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))

                // 9. 底部提示
                Text(
                    text = "店铺名通过后将占用该名称（平台不支持重名）。提交后由平台审核，审核期间资料不可修改；同一证件号只能开一家店。",
                    modifier = Modifier.fillMaxWidth(),
                    color = ShopColors.hintText,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
                Spacer(modifier = Modifier.height(12.dp))

                // 10. 协议勾选
                MerchantAgreementRow(
                    text = "荟音商城商家入驻协议",
                    checked = form.agreeAgreement,
                    onCheckedChange = { screenModel.onAgreeAgreementChange(it) },
                    onOpen = {
                        AppNavigator.push(
                            ProtocolWebScreen(
                                url = AppConfig.Api.baseUrl + "/agreements/shop-merchant-service",
                                title = "荟音商城商家入驻协议"
                            )
                        )
                    }
                )
                Spacer(modifier = Modifier.height(12.dp))

                // 11. 错误提示 + 提交
                MerchantErrorLine(error)
                // The extra real-name button appears only while the model reports that real-name
                // verification is needed. It opens the verification screen on top of this one and
                // does not touch the form.
                if (needRealname) {
                    Spacer(modifier = Modifier.height(8.dp))
                    MerchantPrimaryButton(
                        text = "去完成实名认证",
                        onClick = { AppNavigator.push(RealNameAuthScreen()) }
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }
                Spacer(modifier = Modifier.height(4.dp))
                // Enabled state and spinner come from the model. Tapping only calls submit, and
                // leaving the page happens later through the submitted effect.
                MerchantPrimaryButton(
                    text = "提交申请",
                    enabled = canSubmit,
                    loading = submitting,
                    onClick = { screenModel.submit() }
                )
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
            // Callbacks are passed positionally: pickerVisible controls showing, the dismiss
            // callback hides it, and the picked result goes to onPhotosPicked. The slot it fills
            // is the one the model recorded in startPick.
            ShopPickerHost(pickerVisible, 1, { screenModel.dismissPicker() }, { screenModel.onPhotosPicked(it) })
        }
    }
}

// ===== 商家申请表单的各个卡片组件 =====
//
// 入驻类型：1 = 企业商家（营业执照 + 负责人身份证），2 = 个人商家（经营者身份证）。

@Composable
fun OwnerCard(owner: ShopMerchantApplyOwner) {
    // Shows which logged-in account the shop will be bound to, using the owner returned by the
    // model.
    Column(modifier = Modifier.fillMaxWidth().background(ShopColors.cardBg, shopCardShape).padding(14.dp)) {
        Text("绑定荟音账号", color = ShopColors.subText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        // Branches are checked in order. An existing owner with a userNo shows the number and
        // nickname. An existing owner with no userNo but a nickname shows just the nickname.
        // Anything else, including exists = false, falls back to the raw userId.
        val ownerText = when {
            owner.exists && owner.userNo.isNotBlank() -> "荟音号 ${owner.userNo}（${owner.nickname}）"
            owner.exists && owner.nickname.isNotBlank() -> owner.nickname
            else -> "账号 ID：${owner.userId}"
        }
        Text(ownerText, color = ShopColors.titleText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(
            "店铺将绑定到当前登录的荟音账号，不支持更换。",
            color = ShopColors.hintText, fontSize = 11.sp, lineHeight = 16.sp,
        )
    }
}

/**
 * Four text rows for the shop's basic info. Each field shows the state value and writes every
 * keystroke back through the matching model method. Only the shop name placeholder is not marked
 * optional.
 */
@Composable
fun ShopInfoCard(state: ApplyFormState, model: MerchantApplyScreenModel) {
    FormCard {
        MerchantFormRow(label = "店铺名") {
            MerchantField(
                value = state.shopName,
                onValueChange = model::onShopNameChange,
                placeholder = "2-30 个字，通过后不可重复",
            )
        }
        MerchantFormRow(label = "联系人") {
            MerchantField(
                value = state.contactName,
                onValueChange = model::onContactNameChange,
                placeholder = "选填",
            )
        }
        MerchantFormRow(label = "联系电话") {
            MerchantField(
                value = state.contactPhone,
                onValueChange = model::onContactPhoneChange,
                placeholder = "选填，可填座机",
                keyboardType = KeyboardType.Phone,
            )
        }
        MerchantFormRow(label = "店铺简介") {
            MerchantField(
                value = state.shopDesc,
                onValueChange = model::onShopDescChange,
                placeholder = "选填，一句话介绍你的店",
                maxLines = 3,
            )
        }
    }
}

/**
 * Stateless category picker: it only renders the lists and flags it is given and reports taps
 * through onToggle and onRetry. Limits and hint text are decided by the caller.
 */
@Composable
fun CategoryCard(
    categories: List<ShopCategory>,
    loading: Boolean,
    selected: List<Long>,
    hint: String,
    onToggle: (Long) -> Unit,
    onRetry: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().background(ShopColors.cardBg, shopCardShape).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("经营类目", color = ShopColors.subText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.weight(1f))
            // Counter such as "2/3". It uses the accent color while nothing is selected, to flag
            // that at least one category is still missing.
            Text(
                "${selected.size}/3",
                color = if (selected.isEmpty()) ShopColors.accent else ShopColors.subText,
                fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(10.dp))
        // Order matters. An empty list while loading shows a loading line, and an empty list after
        // loading shows the retry link. A non-empty list always shows chips, even if a reload is
        // in progress.
        when {
            categories.isEmpty() && loading -> {
                Text("类目加载中…", color = ShopColors.hintText, fontSize = 12.sp)
            }
            categories.isEmpty() -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("类目没能加载出来", color = ShopColors.hintText, fontSize = 12.sp)
                    Spacer(Modifier.weight(1f))
                    Text(
                        "重新加载",
                        color = ShopColors.accent,
                        fontSize = 12.sp,
                        modifier = Modifier.clickableNoRipple(onRetry),
                    )
                }
            }
            else -> {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    categories.forEach { category ->
                        val isUsed = selected.contains(category.id)
                        CategoryChip(
                            name = category.name,
                            selected = isUsed,
                            onClick = { onToggle(category.id) },
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // A blank hint falls back to the default guidance in hint color. Any non-blank hint from
        // the model replaces it and is drawn in the accent color.
        Text(
            if (hint.isBlank()) "选择你主要经营的商品类目（1-3 个），买家会在店铺页看到。"
            else hint,
            color = if (hint.isBlank()) ShopColors.hintText else ShopColors.accent,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
    }
}

/**
 * Pill-shaped chip. The unselected border uses the same color as its background, so only the
 * selected chip shows a visible outline.
 */
@Composable
private fun CategoryChip(name: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .height(32.dp)
            .background(
                if (selected) ShopColors.accentSoft else ShopColors.tagBg,
                RoundedCornerShape(16.dp),
            )
            .border(
                1.dp,
                if (selected) ShopColors.accent else ShopColors.tagBg,
                RoundedCornerShape(16.dp),
            )
            .clickableNoRipple(onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            name,
            color = if (selected) ShopColors.accent else ShopColors.subText,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
        )
    }
}

/**
 * Two side-by-side options that report 1 (company) or 2 (individual). With selected = 0, neither
 * option is highlighted.
 */
@Composable
fun TypeCard(selected: Int, onSelect: (Int) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().background(ShopColors.cardBg, shopCardShape).padding(14.dp)) {
        Text("入驻类型", color = ShopColors.subText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Both options take weight(1f), so they split the row evenly whatever the length of
            // their text.
            TypeOption(
                title = "企业商家",
                desc = "营业执照 + 负责人身份证",
                selected = selected == 1,
                onClick = { onSelect(1) },
                modifier = Modifier.weight(1f),
            )
            TypeOption(
                title = "个人商家",
                desc = "经营者身份证",
                selected = selected == 2,
                onClick = { onSelect(2) },
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "两种类型经营能力完全一样，只是入驻材料不同。提交后不可自行更改。",
            color = ShopColors.hintText, fontSize = 11.sp, lineHeight = 16.sp,
        )
    }
}

/**
 * The caller's modifier is applied first, so the weight from TypeCard takes effect before
 * background, border, click handling and padding are added.
 */
@Composable
private fun TypeOption(
    title: String,
    desc: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(if (selected) ShopColors.accentSoft else ShopColors.tagBg, RoundedCornerShape(10.dp))
            .border(1.dp, if (selected) ShopColors.accent else ShopColors.starEmpty, RoundedCornerShape(10.dp))
            .clickableNoRipple(onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(
            title,
            color = if (selected) ShopColors.accent else ShopColors.titleText,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
        Spacer(Modifier.height(3.dp))
        Text(desc, color = ShopColors.hintText, fontSize = 11.sp, lineHeight = 15.sp)
    }
}

/**
 * Shown only for type 1. It collects the company fields and the required license photo, which
 * shares the LICENSE slot with the type 2 photo card.
 */
@Composable
fun CompanyCard(state: ApplyFormState, model: MerchantApplyScreenModel) {
    FormCard {
        SectionTitle("企业信息（与营业执照一致）")
        MerchantFormRow(label = "企业名称") {
            MerchantField(
                value = state.companyName,
                onValueChange = model::onCompanyNameChange,
                placeholder = "与营业执照完全一致",
            )
        }
        MerchantFormRow(label = "信用代码") {
            MerchantField(
                value = state.licenseNo,
                onValueChange = model::onLicenseNoChange,
                placeholder = "18 位统一社会信用代码",
            )
        }
        MerchantFormRow(label = "注册地址") {
            MerchantField(
                value = state.companyAddress,
                onValueChange = model::onCompanyAddressChange,
                placeholder = "选填",
            )
        }
        Spacer(Modifier.height(6.dp))
        PhotoRow(
            label = "营业执照照片",
            hint = "必传，四角完整、文字清晰",
            slot = ApplyPhotoSlot.LICENSE,
            photos = state.photos,
            model = model,
        )
    }
}

/**
 * Used for both types. Only the section title changes: type 1 asks for the legal representative,
 * and any other value asks for the operator. The fields and the two ID photo slots are the same.
 */
@Composable
fun SubjectCard(state: ApplyFormState, model: MerchantApplyScreenModel) {
    FormCard {
        SectionTitle(if (state.merchantType == 1) "负责人（法定代表人）证件" else "经营者证件")
        MerchantFormRow(label = "证件姓名") {
            MerchantField(
                value = state.idCardName,
                onValueChange = model::onIDCardNameChange,
                placeholder = "与身份证一致",
            )
        }
        MerchantFormRow(label = "身份证号") {
            MerchantField(
                value = state.idCardNo,
                onValueChange = model::onIDCardNoChange,
                placeholder = "18 位",
            )
        }
        Spacer(Modifier.height(6.dp))
        // The front and back of the ID card use separate slots, so each side is picked, shown and
        // removed on its own.
        PhotoRow(
            label = "身份证人像面",
            hint = "有照片的一面",
            slot = ApplyPhotoSlot.ID_CARD_FRONT,
            photos = state.photos,
            model = model,
        )
        Spacer(Modifier.height(8.dp))
        PhotoRow(
            label = "身份证国徽面",
            hint = "有国徽的一面",
            slot = ApplyPhotoSlot.ID_CARD_BACK,
            photos = state.photos,
            model = model,
        )
    }
}

/**
 * Wraps a single photo row in the standard card background. The page uses it for the optional type
 * 2 license photo.
 */
@Composable
fun PhotoCard(
    label: String,
    hint: String,
    slot: ApplyPhotoSlot,
    photos: ApplyPhotos,
    model: MerchantApplyScreenModel,
) {
    FormCard {
        PhotoRow(label, hint, slot, photos, model)
    }
}

// ===== 私有助手 =====

@Composable
private fun FormCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().background(ShopColors.cardBg, shopCardShape).padding(horizontal = 14.dp, vertical = 10.dp),
    ) { content() }
}

/**
 * Small section heading inside a FormCard, with a little top and bottom padding to separate it
 * from the rows below.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, color = ShopColors.subText, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 4.dp, bottom = 2.dp))
}

/**
 * Shows one labelled upload area bound to a single ApplyPhotoSlot. It reads the slot's current
 * image from photos and sends add and remove actions to the model with that slot.
 */
@Composable
private fun PhotoRow(label: String, hint: String, slot: ApplyPhotoSlot, photos: ApplyPhotos, model: MerchantApplyScreenModel) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = ShopColors.subText, fontSize = 14.sp)
            // weight(1f) lets the hint take the rest of the row after the label.
            Text(" $hint", color = ShopColors.hintText, fontSize = 11.sp, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(6.dp))
        // 每个证件位只放一张图
        ShopUploadGrid(
            images = listOfNotNull(photos.get(slot)),
            maxCount = 1,
            onAdd = { model.startPick(slot) },
            onRemove = { model.removePhoto(slot) },
        )
    }
}
