package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.GroupBuyProviderApplyData
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantAgreementRow
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.webview.ProtocolWebScreen

/** Editable application form: subject, qualification, contact, settlement and service-area sections. */
@Composable
private fun EditableForm(
    model: GroupBuyProviderApplyScreenModel,
    data: GroupBuyProviderApplyData,
    error: String,
    uploading: Boolean,
    submitting: Boolean,
    onPickRegion: () -> Unit,
) {
    val apply = data.apply
    // Each field is collected separately from the model. A change to any one of them recomposes
    // this whole form.
    val providerType by model.providerType.collectAsState()
    val companyName by model.companyName.collectAsState()
    val creditCode by model.creditCode.collectAsState()
    val legalName by model.legalName.collectAsState()
    val legalIdNo by model.legalIdNo.collectAsState()
    val licenseUrl by model.licenseUrl.collectAsState()
    val licenseExpireDate by model.licenseExpireDate.collectAsState()
    val industryUrls by model.industryUrls.collectAsState()
    val contactName by model.contactName.collectAsState()
    val contactMobile by model.contactMobile.collectAsState()
    val email by model.email.collectAsState()
    val address by model.address.collectAsState()
    val bankName by model.bankName.collectAsState()
    val branch by model.branch.collectAsState()
    val accountName by model.accountName.collectAsState()
    val accountNo by model.accountNo.collectAsState()
    val formRegionCode by model.formRegionCode.collectAsState()
    val formRegionName by model.formRegionName.collectAsState()
    val agreed by model.agreed.collectAsState()

    GbProviderFormTitle("主体信息")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        // Every text field writes straight back through its model setter and is limited to a
        // single line. Nothing is trimmed or validated on input here.
        MerchantFormRow("主体类型") {
            BasicTextField(
                value = providerType,
                onValueChange = model::setProviderType,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        MerchantFormRow("主体名称") {
            BasicTextField(
                value = companyName,
                onValueChange = model::setCompanyName,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        MerchantFormRow("信用代码") {
            BasicTextField(
                value = creditCode,
                onValueChange = model::setCreditCode,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        MerchantFormRow("法人/经营者") {
            BasicTextField(
                value = legalName,
                onValueChange = model::setLegalName,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        MerchantFormRow("身份证号") {
            BasicTextField(
                value = legalIdNo,
                onValueChange = model::setLegalIdNo,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        MerchantFormRow("详细地址") {
            BasicTextField(
                value = address,
                onValueChange = model::setAddress,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
    }

    GbProviderFormTitle("资质材料")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The label follows licenseUrl alone. A blank URL counts as not uploaded.
        Text(
            if (licenseUrl.isBlank()) "营业执照（必传）" else "营业执照（已上传）",
            color = GroupBuyColors.titleText,
            fontSize = 13.sp,
        )
        // The box stays clickable while an upload is running; only its text and colour change.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
                .groupBuyClickable { model.pickLicense() }
                .padding(vertical = 20.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // One shared uploading flag drives both upload boxes, so an upload of either kind
                // shows "上传中…" in both. It is tested first so the in-progress text wins over the
                // already-uploaded text.
                Text(
                    when {
                        uploading -> "上传中…"
                        licenseUrl.isNotBlank() -> "重新上传营业执照"
                        else -> "点击上传营业执照"
                    },
                    color = if (uploading) GroupBuyColors.hintText else GroupBuyColors.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    "支持 JPG / PNG，建议横向拍摄、文字清晰",
                    modifier = Modifier.padding(top = 4.dp),
                    color = GroupBuyColors.hintText,
                    fontSize = 11.sp,
                )
            }
        }
        MerchantFormRow("执照有效期") {
            BasicTextField(
                value = licenseExpireDate,
                onValueChange = model::setLicenseExpireDate,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        // The count comes from industryUrls.size, so it reflects the list held by the model.
        Text(
            if (industryUrls.isEmpty()) "行业许可证（选填，餐饮/食品等特殊行业需上传）"
            else "行业许可证（已上传 ${industryUrls.size} 张）",
            color = GroupBuyColors.titleText,
            fontSize = 13.sp,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
                .groupBuyClickable { model.pickIndustry() }
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The nine-image limit appears only in this text; nothing in this form counts against
            // it.
            Text(
                if (uploading) "上传中…" else "点击上传行业许可证（最多 9 张）",
                color = if (uploading) GroupBuyColors.hintText else GroupBuyColors.accent,
                fontSize = 13.sp,
            )
        }
        // The clear action appears only once at least one industry licence has been uploaded. It
        // removes all of them together.
        if (industryUrls.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "清空",
                    modifier = Modifier.groupBuyClickable { model.clearIndustry() },
                    color = GroupBuyColors.subText,
                    fontSize = 12.sp,
                )
            }
        }
    }

    GbProviderFormTitle("联系方式")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        MerchantFormRow("联系人") {
            BasicTextField(
                value = contactName,
                onValueChange = model::setContactName,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        MerchantFormRow("手机号") {
            BasicTextField(
                value = contactMobile,
                onValueChange = model::setContactMobile,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        MerchantFormRow("邮箱") {
            BasicTextField(
                value = email,
                onValueChange = model::setEmail,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
    }

    GbProviderFormTitle("结算账户")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        MerchantFormRow("开户银行") {
            BasicTextField(
                value = bankName,
                onValueChange = model::setBankName,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        MerchantFormRow("开户支行") {
            BasicTextField(
                value = branch,
                onValueChange = model::setBranch,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        MerchantFormRow("开户名") {
            BasicTextField(
                value = accountName,
                onValueChange = model::setAccountName,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
        MerchantFormRow("银行账号") {
            BasicTextField(
                value = accountNo,
                onValueChange = model::setAccountNo,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        }
    }

    GbProviderFormTitle("服务区县")
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            // The region can only be picked while none is set yet.
            .then(if (formRegionCode.isBlank()) Modifier.groupBuyClickable(onPickRegion) else Modifier)
            .padding(horizontal = 14.dp, vertical = 14.dp),
    ) {
        // The placeholder and its colour depend on the region name, while clickability and the
        // hint below depend on the region code. A code with a blank name would show the
        // placeholder but not be pickable.
        Text(
            formRegionName.ifBlank { "请选择服务区县" },
            color = if (formRegionName.isBlank()) GroupBuyColors.hintText else GroupBuyColors.titleText,
            fontSize = 15.sp,
        )
        // The hint wording switches on whether a region code is already set.
        Text(
            if (formRegionCode.isBlank()) "提交后不可自行修改服务范围" else "审核通过前不可更改服务范围",
            modifier = Modifier.padding(top = 4.dp),
            color = GroupBuyColors.hintText,
            fontSize = 11.sp,
        )
    }

    // Shows whatever error string the caller passes in; an empty string is handed through
    // unchanged.
    MerchantErrorLine(error)

    // The agreement title falls back to the fixed name when the agreement is null, its title is
    // null, or its title is blank.
    MerchantAgreementRow(
        data.agreement?.title?.ifBlank { "示例团购服务商合作协议" } ?: "示例团购服务商合作协议",
        agreed,
        { model.setAgreed(it) },
        {
            // Falls back to the built-in path both when the agreement or its url is null and when
            // the url is blank.
            val path = data.agreement?.url?.ifBlank { "/agreements/groupbuy-provider-service" }
                ?: "/agreements/groupbuy-provider-service"
            // Any path starting with "http" (so also "https") is used as a full URL. Anything else
            // is appended to AppConfig.Api.baseUrl by plain concatenation, with no separator
            // added. For example, the default "/agreements/groupbuy-provider-service" becomes
            // baseUrl followed by that path.
            val url = if (path.startsWith("http")) path else AppConfig.Api.baseUrl + path
            // This repeats the title fallback used for the row label, so the opened page and the
            // row always show the same title.
            val title = data.agreement?.title?.ifBlank { "示例团购服务商合作协议" } ?: "示例团购服务商合作协议"
            AppNavigator.push(ProtocolWebScreen(url, title))
        },
    )

    // Submitting is blocked while an upload is running, while a submit is pending, and until the
    // agreement is ticked. Field contents are not checked here.
    MerchantPrimaryButton(
        "提交入驻资料",
        enabled = !submitting && !uploading && agreed,
        loading = submitting,
        onClick = { model.submit() },
    )

    Text(
        "提交后平台会在 1～3 个工作日内审核；审核期间不可修改。虚假资料会被驳回并可能停止服务商资格。",
        color = GroupBuyColors.hintText,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}
