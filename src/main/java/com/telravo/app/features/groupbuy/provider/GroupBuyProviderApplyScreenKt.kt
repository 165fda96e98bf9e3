/*
 * Compose pieces for a group-buy provider application: an editable settlement account field, a
 * read-only summary card of the submitted application, and an app-account binding card. The
 * account field reads its text from a State supplied by the caller and sends each edit to the
 * screen model's onAccountNoChange, so the model owns the value. The summary turns nullable
 * application fields into display rows with a dash fallback. The binding card keeps phone and code
 * locally and passes them to callbacks, while sending, countdown and error come from the caller.
 */
package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.GroupBuyProviderApplyData
import com.telravo.app.api.model.GroupBuyProviderApplyDetail
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.merchant.components.MerchantField
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.telravo.app.api.model.GroupBuyProviderMe
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import kotlinx.coroutines.flow.StateFlow

/** 结算银行卡号输入；已保存过卡号时留空表示不修改 */
@Composable
private fun editableFormContent(
    model: GroupBuyProviderApplyScreenModel,
    detail: GroupBuyProviderApplyDetail?,
    settlementAccountNoState: State<String>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Reading the State through the delegate inside this Column makes this scope recompose
        // whenever the model updates the account number.
        val settlementAccountNo by settlementAccountNoState
        // A masked value that is null, empty or whitespace counts as no saved card, so the plain
        // placeholder is shown instead of the leave-blank hint.
        MerchantField(
            value = settlementAccountNo,
            onValueChange = model::onAccountNoChange,
            placeholder = if (!detail?.settlementAccountNoMasked.isNullOrBlank()) "留空表示不修改" else "银行卡号",
            keyboardType = KeyboardType.Number,
        )
        // Same test as the placeholder, so the saved-card line appears exactly when the
        // placeholder says blank means unchanged; orEmpty only satisfies null typing.
        if (!detail?.settlementAccountNoMasked.isNullOrBlank()) {
            Text(
                text = "已保存：${detail?.settlementAccountNoMasked.orEmpty()}，留空不修改",
                fontSize = 11.sp,
                color = GroupBuyColors.hintText,
            )
        }

    }
}

/** 只读对照卡 */
@Composable
internal fun ReadonlySummary(data: GroupBuyProviderApplyData) {
    // When apply is null, most rows fall back to "—", but the type row shows enterprise and the
    // licence row shows not uploaded.
    val apply = data.apply
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 6.dp),
    ) {
        // Only providerType 2 means individual business; any other value, null included, is shown
        // as enterprise.
        GbProviderRowAction("主体类型", if (apply?.providerType == 2) "个体工商户" else "企业")
        // Unlike the rows below, only null falls back here; a blank company name is shown as an
        // empty value.
        GbProviderRowAction("主体名称", apply?.companyName ?: "—")
        GbProviderRowAction("信用代码", apply?.creditCode?.ifBlank { "—" } ?: "—")
        GbProviderRowAction("法人/经营者", apply?.legalName?.ifBlank { "—" } ?: "—")
        GbProviderRowAction("联系人", apply?.contactName?.ifBlank { "—" } ?: "—")
        GbProviderRowAction("联系电话", apply?.contactMobile?.ifBlank { "—" } ?: "—")
        // Non-blank parts are joined with spaces, e.g. "A", "", "C" gives "A C"; all three blank
        // gives "—".
        GbProviderRowAction(
            "服务区县",
            listOf(apply?.province.orEmpty(), apply?.city.orEmpty(), apply?.district.orEmpty())
                .filter { it.isNotBlank() }
                .joinToString(" ")
                .ifBlank { "—" },
        )
        // Only whether a licence URL exists is shown, never the URL itself.
        GbProviderRowAction("营业执照", if (apply?.licenseUrl.isNullOrBlank()) "未上传" else "已上传")
        // ifBlank maps a blank name to null so the elvis fallback covers both null and blank.
        val bankName = apply?.settlementBankName?.ifBlank { null } ?: "—"
        GbProviderRowAction("开户银行", bankName)
    }
}

// Account-binding card: shows the bound mobile, or the phone and verification-code
// fields with the send-code and bind buttons and the error line.
@Composable
internal fun BindAppCard(me: GroupBuyProviderMe?, sending: Boolean, countdown: StateFlow<Int>, error: String, onSendCode: (String) -> Unit, onBind: (String, String) -> Unit) {
    // No card at all when the profile or its account is missing.
    val account = me?.account ?: return
    // 只有 owner 角色才显示绑定卡片
    if (account.role != "owner") return
    // Plain remember, so typed phone and code are lost when the card leaves composition or the
    // activity is recreated.
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    GbProviderFormTitle("云雀账号绑定")
    Column(modifier = Modifier.fillMaxWidth().background(color = GroupBuyColors.cardBg, shape = RoundedCornerShape(12.dp)).padding(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Once bound, only the bound mobile is shown and the input rows are hidden.
        if (account.boundApp) {
            Text(text = "已绑定云雀账号 ${account.mobile}，可在云雀 App 内直接管理服务商。", color = GroupBuyColors.subText, fontSize = 13.sp, lineHeight = 19.sp)
        } else {
            Text(text = "绑定后可用云雀账号直接登录服务商。手机号必须是已完成实名认证的云雀账号，且只能绑定给一个服务商。", color = GroupBuyColors.subText, fontSize = 12.sp, lineHeight = 18.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Input is stripped to digits and cut to 11, e.g. "12-34" becomes "1234".
                MerchantField(value = phone, onValueChange = { value -> phone = value.filter { it.isDigit() }.take(11) }, placeholder = "云雀账号手机号", modifier = Modifier.weight(1f), keyboardType = KeyboardType.Phone)
                Spacer(Modifier.width(8.dp))
                // Sending needs exactly 11 digits and no request in flight; the countdown flow is
                // handed to the button to render.
                val sendEnabled = phone.length == 11 && !sending
                GbProviderSendCodeButton(enabled = sendEnabled, sending = sending, countdown = countdown, onClick = { onSendCode(phone) })
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                MerchantField(value = code, onValueChange = { value -> code = value.filter { it.isDigit() }.take(6) }, placeholder = "6 位验证码", modifier = Modifier.weight(1f), keyboardType = KeyboardType.Number)
                Spacer(Modifier.width(8.dp))
                // Binding needs both an 11-digit phone and a 6-digit code and is also blocked
                // while a code is being sent.
                val bindEnabled = phone.length == 11 && code.length == 6 && !sending
                MerchantPrimaryButton(text = "绑定", onClick = { onBind(phone, code) }, modifier = Modifier.width(96.dp), enabled = bindEnabled)
            }
            // The error line stays visible until the caller passes a blank string.
            if (error.isNotBlank()) Text(text = error, color = GroupBuyColors.accent, fontSize = 12.sp)
        }
    }
}
