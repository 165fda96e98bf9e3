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
        // The model is kept by the screen, so its state is not rebuilt on recomposition.
        val model = rememberScreenModel { MerchantShopSettingScreenModel() }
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

        // Keyed on the flag, so this runs each time it changes and acts only when it becomes true.
        LaunchedEffect(sessionExpired) {
            if (sessionExpired) {
                AppToast.show("商家端登录已过期，请重新验证")
                // Replace, not push, so going back cannot return to this screen with an expired
                // merchant session.
                AppNavigator.replace(MerchantAuthScreen())
            }
        }
        // toast 一次性守卫
        LaunchedEffect(toast) {
            // Blank means nothing is pending. Consuming resets it, so the same text posted later
            // counts as a change and shows again.
            if (toast.isNotBlank()) {
                AppToast.show(toast)
                model.consumeToast()
            }
        }

        // The Box lets the picker host, declared after the Column, draw over the whole page.
        Box(Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().background(ShopColors.pageBg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ShopTopBar(title = "店铺设置", onBackClick = { AppNavigator.pop() })
                // Copied into a local so the delegated state can be smart-cast to non-null in the
                // branch below.
                val me = merchantMe
                // Order matters: an error hides any loaded data, and loaded data wins over the
                // loading flag, so a reload with data already present keeps the content on screen
                // instead of showing the spinner.
                when {
                    error.isNotBlank() -> ShopEmptyState(
                        message = error,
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
                            ShopProfileCard(me)
                            Spacer(Modifier.height(10.dp))

                            // 可编辑 / 店铺信息卡片（描述 / 联系电话 / Logo，带「保存」按钮）
                            EditableShopInfoCard(
                                draft = draft,
                                saving = saving,
                                saveError = saveError,
                                logoError = logoError,
                                logoUploading = logoUploading,
                                canSave = draft.hasChanges && !logoUploading,
                                onDescChange = { model.setDesc(it) },
                                onPhoneChange = { model.setPhone(it) },
                                onPickLogo = { model.openLogoPicker() },
                                onClearLogo = { model.clearLogo() },
                                onSaveClick = { model.save() },
                            )
                            Spacer(Modifier.height(10.dp))

                            // 店铺名改名入口（独立子页）
                            ShopNameChangeCard(
                                shopName = me.merchant.shopName,
                                onClick = {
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

                            ApplyProfileCard(me.applyProfile)
                            Spacer(Modifier.height(10.dp))

                            // Re-verify only opens the confirm dialog. On confirm it runs the same
                            // handler as logout: clear the merchant session and pop.
                            AccountCard(
                                ownerUserId = me.ownerUserId,
                                onReverifyClick = { exitKind = MerchantExitKind.REVERIFY },
                            )
                            Spacer(Modifier.height(16.dp))

                            // Logout and re-verify share one dialog. Only the title, message and
                            // button text differ by kind.
                            MerchantSecondaryButton(
                                text = "退出商家端",
                                onClick = { exitKind = MerchantExitKind.LOGOUT },
                            )
                            Spacer(Modifier.height(6.dp))
                            // This states that only the merchant session is cleared. The confirm
                            // handler touches nothing but MerchantSession, which keeps the text
                            // accurate.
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
                    // Reached only with no error and no data yet. Once data exists, a later load
                    // keeps showing it.
                    loading -> ShopLoading()
                    else -> ShopEmptyState(message = "暂无数据", actionText = "刷新", onAction = { model.load() })
                }
            }

            // ===== Logo 图片 picker 宿主 =====
            ShopPickerHost(
                visible = pickerVisible,
                maxPick = 1,
                onDismiss = { model.dismissPicker() },
                onPicked = { model.onLogoPicked(it) },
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
