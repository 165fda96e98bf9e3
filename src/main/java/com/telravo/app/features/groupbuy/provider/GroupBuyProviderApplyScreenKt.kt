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

/** 结算银行卡号输入；已保存过卡号时留空表示不修改 */
@Composable
private fun editableFormContent(
    model: GroupBuyProviderApplyScreenModel,
    detail: GroupBuyProviderApplyDetail?,
    settlementAccountNoState: State<String>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val settlementAccountNo by settlementAccountNoState
        MerchantField(
            value = settlementAccountNo,
            onValueChange = model::onAccountNoChange,
            label = if (!detail?.settlementAccountNoMasked.isNullOrBlank()) "留空表示不修改" else "银行卡号",
            keyboardType = KeyboardType.Number,
        )
        // Must match the label test above, so the hint only appears when the label already says an
        // empty field keeps the saved card number.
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
private fun ReadonlySummary(data: GroupBuyProviderApplyData) {
    // apply may be null, and every row below then falls back to a placeholder instead of failing.
    val apply = data.apply
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 6.dp),
    ) {
        // Only type 2 reads as an individual business. Any other value, or a null apply, shows as
        // an enterprise.
        GbProviderRowAction("主体类型", if (apply?.providerType == 2) "个体工商户" else "企业")
        GbProviderRowAction("主体名称", apply?.companyName ?: "—")
        GbProviderRowAction("信用代码", apply?.creditCode?.ifBlank { "—" } ?: "—")
        GbProviderRowAction("法人/经营者", apply?.legalName?.ifBlank { "—" } ?: "—")
        GbProviderRowAction("联系人", apply?.contactName?.ifBlank { "—" } ?: "—")
        GbProviderRowAction("联系电话", apply?.contactMobile?.ifBlank { "—" } ?: "—")
        // Blank parts are dropped before joining, so "A", "", "C" gives "A C". If all three are
        // blank, it shows "—".
        GbProviderRowAction(
            "服务区县",
            listOf(apply?.province.orEmpty(), apply?.city.orEmpty(), apply?.district.orEmpty())
                .filter { it.isNotBlank() }
                .joinToString(" ")
                .ifBlank { "—" },
        )
        // Only whether a licence exists is shown. The URL itself is never displayed.
        GbProviderRowAction("营业执照", if (apply?.licenseUrl.isNullOrBlank()) "未上传" else "已上传")
        // A blank name becomes null so the elvis fallback also covers empty strings.
        val bankName = apply?.settlementBankName?.ifBlank { null } ?: "—"
        GbProviderRowAction("开户银行", bankName)
    }
}
