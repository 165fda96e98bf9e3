/*
 * Renders the merchant-side shop settings page and connects it to a screen model whose flows
 * (loading, merchant snapshot, errors, editable draft, save and logo-upload state, toast, picker
 * visibility) are all collected in Content and passed down as plain values and callbacks. Content
 * shows exactly one body: error text beats loaded data, loaded data beats the spinner, and an
 * empty state covers everything else. Edits flow one way: the editable card reports description,
 * phone and logo actions to the model, which owns the draft and the save, while the other cards
 * are read-only views of the MerchantMe snapshot. One confirm dialog, driven by local exitKind
 * state, serves both re-verify and log-out, and confirming either one clears the merchant session
 * and pops this screen.
 */
package com.telravo.app.features.merchant.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.merchant.MerchantAuthScreen
import com.telravo.app.features.merchant.MerchantSession
import com.telravo.app.features.merchant.components.MerchantNoticeBlock
import com.telravo.app.features.merchant.components.MerchantSecondaryButton
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar
import com.telravo.app.features.shop.components.ShopPickerHost
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import coil3.compose.AsyncImage
import com.telravo.app.api.model.MerchantApplyProfile
import com.telravo.app.api.model.MerchantMe
import com.telravo.app.features.merchant.merchantCommissionText
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.shop.shopYuan
import com.telravo.app.features.shop.components.clickableNoRipple
import com.telravo.app.features.shop.components.shopCardShape

/**
 * 商家端 · 店铺设置。
 *
 * 布局顺序：
 *   店铺概览 → 可编辑店铺信息 → 店铺名改名入口 → 平台维护项提示 →
 *   申请资料 → 账号操作行 → 退出商家端。
 */
class MerchantShopSettingScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps a single model instance for this screen, so its state survives
        // recomposition instead of being rebuilt on every frame.
        val model = rememberScreenModel { MerchantShopSettingScreenModel() }
        // Every flow is turned into a state value here and passed down as plain data, so the child
        // cards hold no model reference and stay stateless.
        val loading by model.loading.collectAsState()
        val merchantMe by model.me.collectAsState()
        val error by model.error.collectAsState()
        val sessionExpired by model.sessionExpired.collectAsState()
        val draft by model.draft.collectAsState()
        val saving by model.saving.collectAsState()
        val saveError by model.saveError.collectAsState()
        val toast by model.toast.collectAsState()
        val pickerVisible by model.pickerVisible.collectAsState()
        val logoUploading by model.logoUploading.collectAsState()
        val logoError by model.logoError.collectAsState()

        // 退出确认 dialog 的类型（重新验证 / 退出商家端），null 时不显示
        var exitKind by remember { mutableStateOf<MerchantExitKind?>(null) }

        // Keyed on the flag, so the effect runs again only when sessionExpired changes value. On
        // true it shows the toast and calls replace rather than push to open the auth screen.
        LaunchedEffect(sessionExpired) {
            if (sessionExpired) {
                AppToast.show("商家端登录已过期，请重新验证")
                AppNavigator.replace(MerchantAuthScreen())
            }
        }
        // toast 一次性守卫
        LaunchedEffect(toast) {
            // A blank value means there is nothing to show. Calling consumeToast after showing
            // changes the key again, which lets a later identical message re-trigger the effect,
            // because a LaunchedEffect only restarts when its key changes.
            if (toast.isNotBlank()) {
                AppToast.show(toast)
                model.consumeToast()
            }
        }

        // The Box stacks the picker host after the page column, so when the picker is visible it
        // is drawn on top of the settings content.
        Box(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().background(ShopColors.pageBg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ShopTopBar(title = "店铺设置", onBack = { AppNavigator.pop() })
                // Copied into a local val because a delegated state property cannot be smart-cast,
                // and the `me != null` branch below needs a non-null MerchantMe.
                val me = merchantMe
                // Branch order matters. If error is non-blank, the error state shows even when me
                // still holds older data. If me is set while loading is true, the content stays
                // visible and the spinner appears only when there is no data yet.
                when {
                    error.isNotBlank() -> ShopEmptyState(
                        text = error,
                        actionText = "重试",
                        onAction = { model.load() },
                    )
                    me != null -> {
                        Column(
                            Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(12.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The overview card reads the server snapshot in me, not the draft, so
                            // unsaved edits show only in the editable card until the model reloads
                            // or updates me.
                            ShopProfileCard(me)
                            Spacer(Modifier.height(10.dp))

                            // 可编辑 / 店铺信息卡片（描述 / 联系电话 / Logo，带「保存」按钮）
                            EditableShopInfoCard(
                                draft = draft,
                                saving = saving,
                                saveError = saveError,
                                logoError = logoError,
                                logoUploading = logoUploading,
                                saveEnabled = draft.hasChanges && !logoUploading,
                                onDescChange = { model.setDesc(it) },
                                onPhoneChange = { model.setPhone(it) },
                                onPickLogo = { model.openLogoPicker() },
                                onClearLogo = { model.clearLogo() },
                                onSave = { model.save() },
                            )
                            Spacer(Modifier.height(10.dp))

                            // 店铺名改名入口（独立子页）
                            ShopNameChangeCard(
                                currentName = me.merchant.shopName,
                                onApply = {
                                    AppNavigator.push(MerchantShopNameChangeScreen(me.merchant.shopName))
                                },
                            )
                            Spacer(Modifier.height(10.dp))

                            // 平台维护项提示（抽成比例 / 结算账期 / 启用状态 / 入驻材料）
                            MerchantNoticeBlock(
                                title = "其余项由平台维护",
                                body = "平台抽成比例、结算账期、店铺启用状态，以及营业执照 /身份证等入驻材料，都由平台运营在后台维护，商家端不提供修改入口。需要调整请联系平台运营。",
                            )
                            Spacer(Modifier.height(10.dp))

                            // Read-only view of the application data. Nothing on this card calls
                            // back into the model.
                            ApplyProfileCard(me.applyProfile)
                            Spacer(Modifier.height(10.dp))

                            // Re-verify only sets exitKind, which opens the dialog. On confirm it
                            // runs the same session clear and pop as the log-out button.
                            AccountCard(
                                ownerUserId = me.ownerUserId,
                                onReverify = { exitKind = MerchantExitKind.REVERIFY },
                            )
                            Spacer(Modifier.height(16.dp))

                            // Like re-verify, this sets a dialog kind rather than acting directly,
                            // so leaving the merchant side always needs a confirmation.
                            MerchantSecondaryButton(
                                text = "退出商家端",
                                onClick = { exitKind = MerchantExitKind.LOGOUT },
                            )
                            Spacer(Modifier.height(6.dp))
                            Text(
                                "退出后需要重新用手机号 / 荟音号验证一次才能进来。不会影响你的 App 登录状态。",
                                fontSize = 11.sp,
                                color = ShopColors.hintText,
                                lineHeight = 16.sp,
                                modifier = Modifier.padding(horizontal = 4.dp),
                            )
                            Spacer(Modifier.height(24.dp))
                        }
                    }
                    // Reached only when there is no error and no snapshot. When loading is false
                    // as well, the else branch offers a manual refresh through model.load().
                    loading -> ShopLoading()
                    else -> ShopEmptyState(text = "暂无数据", actionText = "刷新", onAction = { model.load() })
                }
            }

            // ===== Logo 图片 picker 宿主 =====
            ShopPickerHost(
                visible = pickerVisible,
                maxCount = 1,
                onDismiss = { model.dismissPicker() },
                onConfirm = { model.onLogoPicked(it) },
            )
        }

        // ===== 退出 / 重新验证 确认 dialog（共用同一 modal，按 kind 显示不同文案）=====
        exitKind?.let { kind ->
            IosConfirmDialog(
                title = kind.title,
                message = kind.message,
                confirmText = kind.confirm,
                confirmColor = ShopColors.accent,
                onConfirm = {
                    exitKind = null
                    // 只清商家端会话，App 登录状态不受影响
                    MerchantSession.clear()
                    AppNavigator.pop()
                },
                onDismiss = { exitKind = null },
            )
        }
    }
}

/**
 * 商家端·店铺设置：店铺资料编辑（Logo + 简介 + 客服电话）、店铺名称变更入口、
 * 店铺/入驻资料只读卡与商家身份卡，以及 InfoLine/PhotoThumb 等只读私有辅助。
 */

@Composable
internal fun EditableShopInfoCard(
    draft: MerchantShopDraft,
    saving: Boolean,
    saveError: String,
    logoError: String,
    logoUploading: Boolean,
    saveEnabled: Boolean,
    onDescChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onPickLogo: () -> Unit,
    onClearLogo: () -> Unit,
    onSave: () -> Unit
) {
    // Stateless form: every displayed value comes from draft and the flags, and every user action
    // goes back through a callback, so the model decides what the draft becomes after each change.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(ShopColors.cardBg, shopCardShape)
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("店铺资料", color = ShopColors.subText, fontSize = 13.sp,
                fontWeight = FontWeight.Medium)
            Spacer(Modifier.weight(1f))
            Text("修改后立即生效", color = ShopColors.hintText, fontSize = 11.sp)
        }
        Spacer(Modifier.height(10.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // A dedicated interaction source lets the press state be read for a custom overlay,
            // while `indication = null` turns off the default ripple on the logo tile.
            val logoInteraction = remember { MutableInteractionSource() }
            val pressed by logoInteraction.collectIsPressedAsState()
            Box(
                modifier = Modifier.size(52.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(ShopColors.tagBg)
                    .clickable(interactionSource = logoInteraction, indication = null, onClick = onPickLogo),
                contentAlignment = Alignment.Center
            ) {
                // A blank logo string is treated as no logo, so the tile shows the placeholder
                // text instead of starting an image load with an empty model.
                if (draft.logo.isNotBlank()) {
                    AsyncImage(model = draft.logo, contentDescription = null,
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Text("无 Logo", color = ShopColors.hintText, fontSize = 10.sp)
                }
                // Children of the Box are drawn in order: image or placeholder, then the press
                // tint, then the upload overlay. While uploading, the overlay therefore covers the
                // tint.
                if (pressed) { // 触屏按压反馈
                    Box(Modifier.fillMaxSize()
                        .background(ShopColors.accentSoft.copy(alpha = 0.45f)))
                }
                // The overlay is a visual state only. Taps on the tile still go to onPickLogo,
                // because the clickable modifier is not conditioned on logoUploading.
                if (logoUploading) {
                    Box(Modifier.fillMaxSize().background(ShopColors.tagBg.copy(alpha = 0.75f)),
                        contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp),
                            color = ShopColors.accent, strokeWidth = 2.dp)
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // The caption changes to an uploading message for as long as logoUploading is
                // true, matching the spinner overlay on the tile.
                Text(if (logoUploading) "Logo 上传中…" else "店铺 Logo",
                    color = ShopColors.titleText, fontSize = 14.sp)
                Spacer(Modifier.height(4.dp))
                // 上传/更换用 accent，移除用灰色(subText，破坏性操作不用醒目强调色)；
                // 间距(18.dp)已够分隔
                Row(verticalAlignment = Alignment.Top) {
                    // The same onPickLogo action is labelled as an upload when there is no logo
                    // and as a replace when there is one. "Remove" appears only when a logo
                    // exists, so clearing an empty logo is never offered.
                    Text(if (draft.logo.isBlank()) "上传 Logo" else "更换",
                        modifier = Modifier.clickableNoRipple(onClick = onPickLogo),
                        color = ShopColors.accent, fontSize = 13.sp)
                    if (draft.logo.isNotBlank()) {
                        Spacer(Modifier.width(18.dp))
                        Text("移除",
                            modifier = Modifier.clickableNoRipple(onClick = onClearLogo),
                            color = ShopColors.subText, fontSize = 13.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Logo 上传错误回显
        MerchantErrorLine(logoError)

        // 改名走资质审核变更，这里只管简介和客服电话
        MerchantFormRow("店铺简介") {
            // The field is bound to draft.desc and every keystroke goes through onDescChange, so
            // the text shown is whatever the model writes back into the draft.
            MerchantField(draft.desc, onDescChange, "一句话介绍你的店（选填，最多 255 字）",
                maxLines = 3)
        }
        MerchantFormRow("客服电话") {
            // KeyboardType.Phone only picks the soft keyboard layout. It does not restrict or
            // validate the characters stored in draft.phone.
            MerchantField(draft.phone, onPhoneChange, "买家联系你的电话",
                keyboardType = KeyboardType.Phone)
        }

        // The save error sits below both fields, separate from logoError, so a failed upload and a
        // failed save can be shown at the same time.
        MerchantErrorLine(saveError)
        Spacer(Modifier.height(8.dp))
        // The caller computes saveEnabled as `draft.hasChanges && !logoUploading`, so the button
        // stays disabled for an unchanged draft or during an upload. `loading = saving` shows
        // progress while the save request runs.
        MerchantPrimaryButton("保存", enabled = saveEnabled, loading = saving, onClick = onSave)
    }
}

/**
 * 店铺名称卡片：改名需平台审核，不当场改；审核期间店铺仍用原名。整卡点击进入申请变更。
 */
@Composable
internal fun ShopNameChangeCard(
    currentName: String,
    onApply: () -> Unit
) {
    // clickableNoRipple comes before padding in the modifier chain, so the whole card, including
    // its padded edge, opens the rename flow. The caller passes the current shop name into the
    // rename screen it pushes.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(ShopColors.cardBg, shopCardShape)
            .clickableNoRipple(onClick = onApply)
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("店铺名称", color = ShopColors.subText, fontSize = 13.sp,
                    fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(4.dp))
                // A blank name is replaced with a placeholder label, the same fallback
                // ShopProfileCard uses, so both cards read the same for unnamed shops.
                Text(currentName.ifBlank { "未命名店铺" },
                    color = ShopColors.titleText, fontSize = 15.sp)
                Spacer(Modifier.height(3.dp))
                Text("改名需要平台审核（防止蹭用品牌或改名后失联），审核期间店铺仍用原名", color = ShopColors.hintText,
                    fontSize = 11.sp, lineHeight = 16.sp)
            }
            Spacer(Modifier.width(10.dp))
            Text("申请变更", color = ShopColors.accent, fontSize = 13.sp)
        }
    }
}

// ========================================================================
// 商家端·店铺/入驻资料/账号卡片
//
// 入驻字段一律只读 InfoLine，证件号用掩码字段(`idCardNoMasked`/`licenseNoMasked`)。
// ========================================================================

@Composable
internal fun ShopProfileCard(me: MerchantMe) {
    // Short alias for the merchant record. Every field on this card except the wallet balance
    // comes from it.
    val m = me.merchant
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(ShopColors.cardBg, shopCardShape)
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spacer sits inside the if block, so a shop without a logo gets its name flush
            // left with no empty gap.
            if (m.shopLogo.isNotBlank()) {
                AsyncImage(model = m.shopLogo, contentDescription = null,
                    modifier = Modifier.size(52.dp).clip(RoundedCornerShape(8.dp))
                        .background(ShopColors.tagBg),
                    contentScale = ContentScale.Crop)
                Spacer(Modifier.width(12.dp))
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(m.shopName.ifBlank { "未命名店铺" },
                    color = ShopColors.titleText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(3.dp))
                Text("店铺 ID：${m.id}", color = ShopColors.hintText, fontSize = 11.sp)
            }
            // Any status other than 1 is labelled disabled. For example, 0 or 2 both show the
            // label, and 1 shows nothing.
            if (m.status != 1) {
                Text("已禁用", color = ShopColors.accent, fontSize = 12.sp,
                    fontWeight = FontWeight.Medium)
            }
        }
        if (m.shopDesc.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(m.shopDesc, color = ShopColors.subText, fontSize = 12.sp, lineHeight = 18.sp)
        }
        Spacer(Modifier.height(10.dp))
        InfoLine("平台抽成", merchantCommissionText(m.commissionRate))
        // A positive value is a per-shop override. For example, 7 shows "7 天（店铺单独配置）", while 0 or
        // any negative value falls back to the platform-wide text.
        InfoLine("结算账期",
            if (m.settlementDays > 0) "${m.settlementDays} 天（店铺单独配置）" else "跟随平台全局配置")
        InfoLine("联系人", m.contactName.ifBlank { "—" })
        InfoLine("联系电话", m.contactPhone.ifBlank { "—" })
        // Only presence is shown. The licence image URL is checked for blankness but never loaded.
        InfoLine("营业执照", if (m.licenseImage.isNotBlank()) "已上传" else "未上传")
        Spacer(Modifier.height(10.dp))

        // 负余额警示：结算回滚后余额可能为负，后续销售额自动抵扣
        val balance = me.wallet.balanceCents
        // Balance is held in cents and can go negative. The amount is negated before formatting,
        // so a balance of -1250 is passed to shopYuan as 1250 and shown after a yuan sign as a
        // debt, not as a minus figure.
        if (balance < 0) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(ShopColors.accentSoft, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("当前欠款 ¥${shopYuan(-balance)}", modifier = Modifier.weight(1f),
                    color = ShopColors.accent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                Text("结算回滚所致，后续销售额会自动抵扣", color = ShopColors.subText, fontSize = 11.sp)
            }
        }
    }
}

/**
 * 入驻资料（只读）：双类型入驻上线前开通的店铺无需补交材料；其余展示证件信息（掩码）
 * 与证件照片上传状态，不提供修改入口，变更需联系平台运营。
 */
@Composable
internal fun ApplyProfileCard(profile: MerchantApplyProfile) {
    // The body branches on merchantType: 0 shows only an explanatory note, 1 shows personal plus
    // company fields, and any other value shows the personal fields and photos without the company
    // block.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(ShopColors.cardBg, shopCardShape)
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("入驻资料", color = ShopColors.subText, fontSize = 13.sp,
                fontWeight = FontWeight.Medium)
            Spacer(Modifier.width(8.dp))
            // The type label and the material status are server-supplied text shown as-is. A blank
            // type falls back to a placeholder, and a blank status hides the label.
            Text(profile.merchantTypeText.ifBlank { "未填写" }, color = ShopColors.accent,
                fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.weight(1f))
            if (profile.materialStatus.isNotBlank()) {
                Text(profile.materialStatus, color = ShopColors.hintText, fontSize = 11.sp)
            }
        }

        // 0 = 双类型入驻上线前就已开通的店铺
        if (profile.merchantType == 0) {
            Spacer(Modifier.height(8.dp))
            Text("你的店铺在双类型入驻上线前就已开通，无需补交材料，也不影响经营。",
                color = ShopColors.hintText, fontSize = 12.sp, lineHeight = 18.sp)
        } else {
            Spacer(Modifier.height(10.dp))
            // Identity numbers are shown only through the masked fields, and a blank value becomes
            // a dash so the row layout stays the same.
            InfoLine("证件姓名", profile.idCardName.ifBlank { "—" })
            InfoLine("身份证号", profile.idCardNoMasked.ifBlank { "—" })
            // 1 = 企业
            if (profile.merchantType == 1) {
                InfoLine("企业名称", profile.companyName.ifBlank { "—" })
                InfoLine("信用代码", profile.licenseNoMasked.ifBlank { "—" })
                // The registered address row is left out when empty instead of showing a dash,
                // unlike the other company fields.
                if (profile.companyAddress.isNotBlank()) {
                    InfoLine("注册地址", profile.companyAddress)
                }
            }

            // 证件照片（只读，只显示是否上传；空=未上传）
            val photos = buildList {
                // Both ID card sides are always listed. The licence is listed for enterprises
                // (type 1) always, and for other types only when uploaded. For example, type 2
                // with a blank licenseImage shows two thumbnails, while type 1 with a blank
                // licenseImage shows three, the last one marked not uploaded.
                add("身份证人像面" to profile.idCardFront)
                add("身份证国徽面" to profile.idCardBack)
                if (profile.merchantType == 1 || profile.licenseImage.isNotBlank()) {
                    add("营业执照" to profile.licenseImage)
                }
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Only whether each URL is non-blank is passed on, so the thumbnails never load
                // the actual images.
                photos.forEach { (label, url) ->
                    PhotoThumb(label = label, present = url.isNotBlank())
                }
            }

            Spacer(Modifier.height(8.dp))
            Text("入驻资料由平台审核并维护，商家端不提供修改入口。需要变更主体或材料，请联系平台运营。",
                color = ShopColors.hintText, fontSize = 11.sp, lineHeight = 16.sp)
        }
    }
}

/**
 * Placeholder tile for a document photo: it shows only an uploaded or not-uploaded label, with the
 * uploaded state in a stronger grey, and never renders the image.
 */
@Composable
private fun PhotoThumb(label: String, present: Boolean) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.size(72.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(ShopColors.tagBg),
            contentAlignment = Alignment.Center
        ) {
            Text(if (present) "已上传" else "未上传",
                color = if (present) ShopColors.subText else ShopColors.hintText,
                fontSize = 10.sp)
        }
        Spacer(Modifier.height(3.dp))
        Text(label, color = ShopColors.hintText, fontSize = 10.sp)
    }
}

/**
 * The label column has a fixed 76dp width and the value takes the rest of the row, so values line
 * up across every InfoLine on a card and long values wrap inside their own column.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(76.dp), color = ShopColors.hintText, fontSize = 13.sp)
        Text(value, modifier = Modifier.weight(1f), color = ShopColors.titleText, fontSize = 13.sp)
    }
}

/**
 * 商家身份卡：展示店铺绑定的 App 账号（店主账号 ID）与验证有效期说明，并提供重新验证入口。
 */
@Composable
internal fun AccountCard(
    ownerUserId: String,
    onReverify: () -> Unit
) {
    // Static explanation card. Its only inputs are the owner ID and the re-verify callback, and it
    // holds no state of its own.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(ShopColors.cardBg, shopCardShape)
            .padding(14.dp)
    ) {
        Text("商家身份", color = ShopColors.subText, fontSize = 13.sp,
            fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        Text("本店铺绑定在你当前的 App 账号上（一个 App 账号只能开一家店）。",
            color = ShopColors.hintText, fontSize = 12.sp, lineHeight = 18.sp)
        // The owner ID row is hidden when the ID is blank, so a missing value never renders as a
        // bare label.
        if (ownerUserId.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text("店主账号 ID：$ownerUserId", color = ShopColors.hintText, fontSize = 11.sp)
        }
        Spacer(Modifier.height(4.dp))
        Text("验证一次管 7 天，到期或切换 App 账号后需要重新验证。",
            color = ShopColors.hintText, fontSize = 11.sp, lineHeight = 16.sp)
        Spacer(Modifier.height(12.dp))
        // This button does not re-verify by itself. In Content it only opens the confirm dialog,
        // and confirming there clears the merchant session and pops this screen.
        MerchantPrimaryButton("重新验证身份", onClick = onReverify)
    }
}
