/*
 * Shows a merchant the form for requesting a new shop name that the platform must review, and
 * keeps no state of its own. A screen model, built with the current name, owns all the state:
 * name, reason, submitting, error, sessionExpired, submitted and canSubmit. The screen collects
 * these as Compose state, and every field edit and the submit tap go back to the model. Two
 * effects react to the model's flags: an expired session shows a toast and swaps this screen for
 * merchant auth. A non-blank submitted message is shown as a toast, and then the screen pops.
 */
package com.telravo.app.features.merchant.shop

import androidx.compose.foundation.background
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
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.merchant.MerchantAuthScreen
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantNoticeBlock
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopTopBar
import com.telravo.app.features.shop.components.shopCardShape

/**
 * 更名申请（平台审核）。
 *
 * 店名是**买家认识商家的标志**：改名必须平台审核，
 * 审核通过前店铺继续用原店名。审核结果（通过/驳回及原因）会进商家通知。
 */
class MerchantShopNameChangeScreen(private val currentName: String = "") : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel caches the model under this tag, so the factory runs only when the
        // model is first created; later recompositions reuse it along with the name and reason
        // already typed.
        val model = rememberScreenModel(tag = "merchant_shop_name_change") {
            MerchantShopNameChangeScreenModel(currentName)
        }
        val name by model.name.collectAsState()
        val reason by model.reason.collectAsState()
        val submitting by model.submitting.collectAsState()
        val error by model.error.collectAsState()
        val sessionExpired by model.sessionExpired.collectAsState()
        val submitted by model.submitted.collectAsState()
        // Unlike the other flows, canSubmit is collected with an explicit initial value of false,
        // so the submit button stays disabled until the model emits its first value.
        val canSubmit by model.canSubmit.collectAsState(false)

        // Keyed on the flag, so the effect runs again each time the flag changes. replace rather
        // than push removes this screen from the back stack, so the auth screen cannot return to
        // it.
        LaunchedEffect(sessionExpired) {
            if (sessionExpired) {
                AppToast.show("商家端登录已过期，请重新验证")
                AppNavigator.replace(MerchantAuthScreen())
            }
        }
        // submitted carries the text to show, and blank means no successful submission yet. The
        // model's own message is used as the toast text before leaving the screen.
        LaunchedEffect(submitted) {
            if (submitted.isNotBlank()) {
                AppToast.show(submitted)
                AppNavigator.pop()
            }
        }

        Column(Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            ShopTopBar(title = "店铺改名", onBack = { AppNavigator.pop() })

            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                MerchantNoticeBlock(
                    title = "改名需要平台审核",
                    body = "店名是买家认出你这家的标志，所以不能随手改 ——审核通过前，店铺仍使用原来的名字，买家看到的一切都不变。" +
                        "审核结果（通过 / 驳回及原因）会发到「商家通知」，请注意查看。",
                )

                Spacer(Modifier.height(12.dp))
                Column(
                    Modifier.fillMaxWidth().background(ShopColors.cardBg, shopCardShape).padding(14.dp),
                ) {
                    // The default constructor argument is an empty string, and any blank name
                    // falls back to the placeholder label.
                    Text(
                        text = "当前店名：" + currentName.ifBlank { "未命名店铺" },
                        color = ShopColors.hintText,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(6.dp))
                    MerchantFormRow("新店名") {
                        // The field shows the model's name value and sends each change to setName,
                        // so the model stays the only source of the text and its canSubmit can
                        // react to it.
                        MerchantField(name, { model.setName(it) }, "最多 32 字，全平台不可重名")
                    }
                    MerchantFormRow("变更说明") {
                        MerchantField(
                            reason, { model.setReason(it) },
                            "选填。说明改名理由，方便审核（如“原名字有错别字”）",
                            minLines = 3,
                        )
                    }
                }

                Spacer(Modifier.height(10.dp))
                MerchantErrorLine(error)
                Spacer(Modifier.height(8.dp))
                // The enabled state comes from canSubmit and the loading state from submitting,
                // both owned by the model, so the screen does not decide on its own when a submit
                // is allowed.
                MerchantPrimaryButton(
                    text = "提交变更申请", enabled = canSubmit, loading = submitting, onClick = { model.submit() },
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = "同一时间只能有一条改名申请在审。审核期间店铺沿用原店名，不影响经营、结算和提现。",
                    modifier = Modifier.fillMaxWidth(),
                    color = ShopColors.hintText, fontSize = 12.sp, lineHeight = 18.sp,
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
