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

    @Composable
    override fun Content() {
        // The tag includes initialShopName, so each distinct starting name gets its own screen
        // model, and reopening with the same name reuses the cached one.
        val screenModel = rememberScreenModel(tag = "merchant_apply:$initialShopName") {
            MerchantApplyScreenModel(initialShopName)
        }
        val form by screenModel.form.collectAsState()
        val owner by screenModel.owner.collectAsState()
        val pickerVisible by screenModel.pickerVisible.collectAsState()
        // Until the flow's first value arrives, the submit button is shown as not loading.
        val submitting by screenModel.submitting.collectAsState(false)
        val error by screenModel.error.collectAsState()
        val needRealname by screenModel.needRealname.collectAsState()
        val rejectReason by screenModel.rejectReason.collectAsState()
        val submitted by screenModel.submitted.collectAsState()
        // Starts as false, so submit stays disabled until the model reports that the form can be
        // sent.
        val canSubmit by screenModel.canSubmit.collectAsState(false)
        val categories by screenModel.categories.collectAsState()
        val categoriesLoading by screenModel.categoriesLoading.collectAsState()
        val categoryHint by screenModel.categoryHint.collectAsState()

        KeepMerchantFlowScreen("shop_apply")

        // 进入页面时加载申请信息与类目。
        LaunchedEffect(Unit) {
            screenModel.load()
            screenModel.loadCategories()
        }
        // Keyed on submitted, so it runs again whenever that flag changes. Only a true value shows
        // the toast and leaves the page. If the model already holds true when the page is shown,
        // it leaves straight away.
        LaunchedEffect(submitted) {
            if (submitted) {
                AppToast.show("入驻申请已提交，请等待平台审核")
                AppNavigator.pop()
            }
        }

        // The outer Box lets the picker host draw over the whole page, including the top bar,
        // rather than inside the scrolling column.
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
                    categoryId = form.categoryIds,
                    hint = categoryHint,
                    onChange = screenModel::onCategoryToggle,
                    onRetryCategories = screenModel::retryCategories
                )
                Spacer(modifier = Modifier.height(10.dp))

                // 5. 入驻类型
                TypeCard(form.merchantType, screenModel::onMerchantTypeChange)
                // A merchantType of 0 hides the company, subject and photo cards. Only types 1 and
                // 2 add cards below the type card.
                if (form.merchantType != 0) {
                    // This gap sits inside the check so an unset type does not leave a double gap
                    // before the footer spacer.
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
                        // SubjectCard has no trailing spacer, so the photo card adds its own gap
                        // above itself.
                        Spacer(modifier = Modifier.height(10.dp))
                        PhotoCard(
                            title = "营业执照照片",
                            hint = "选填。个体工商户可上传，普通个人不需要",
                            slot = ApplyPhotoSlot.LICENSE,
                            photos = form.photos,
                            screenModel = screenModel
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
                    onToggle = { screenModel.onAgreeAgreementChange(it) },
                    onClickLink = {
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
                // The real-name shortcut is shown in addition to the submit button, not in place
                // of it.
                if (needRealname) {
                    Spacer(modifier = Modifier.height(8.dp))
                    MerchantPrimaryButton(
                        text = "去完成实名认证",
                        onClick = { AppNavigator.push(RealNameAuthScreen()) }
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }
                Spacer(modifier = Modifier.height(4.dp))
                MerchantPrimaryButton(
                    text = "提交申请",
                    enabled = canSubmit,
                    loading = submitting,
                    onClick = { screenModel.submit() }
                )
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
            // Picked photos are handed to the model, which decides which slot they fill. Closing
            // the picker also goes through the model so pickerVisible stays the single source of
            // truth.
            ShopPickerHost(pickerVisible, 1, { screenModel.dismissPicker() }, { screenModel.onPhotosPicked(it) })
        }
    }
}
