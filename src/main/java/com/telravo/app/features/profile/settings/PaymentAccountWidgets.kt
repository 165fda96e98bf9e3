package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.PaymentAccountItem
import com.telravo.app.core.theme.SettingsTheme

// 提现账号页（PaymentAccountScreen）的加载与区块。

/** 拉取已绑定的提现账号：成功交给 [onLoaded]，失败调 [onError]，最后总会调 [onFinally] */
internal suspend fun loadAccounts(
    onLoaded: (List<PaymentAccountItem>) -> Unit,
    onError: () -> Unit,
    onFinally: () -> Unit,
) {
    try {
        onLoaded(WalletApi.getPaymentAccounts(false))
    } catch (e: Exception) {
        onError()
    } finally {
        onFinally()
    }
}

/** 一个已绑定账号：类型、户名、账号，右侧解绑 */
@Composable
internal fun AccountRow(account: PaymentAccountItem, onUnbindClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                accountTypeLabel(account.type) + if (account.bankName.isNotBlank()) " · ${account.bankName}" else "",
                color = SettingsTheme.Text.primary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            Text("${account.realName}  ${account.accountNo}", color = SettingsTheme.Text.tertiary, fontSize = 12.sp)
        }
        Text("解绑", color = SettingsTheme.Danger.primary, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onUnbindClick).padding(8.dp))
    }
}

@Composable
internal fun BindEntry(onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(12.dp))
            .background(SettingsTheme.Base.cardBackground).clickable(onClick = onClick).padding(16.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        Text("+ 绑定提现账号", color = SettingsTheme.Button.activeBackground, fontSize = 15.sp)
    }
}

/**
 * 绑定提现账号：选择类型（银行卡 / 支付宝），填写户名与账号；银行卡另填开户行信息。
 * 确认时按 (类型, 户名, 账号, 开户行, 银行编码, 支行) 交给 [onConfirm]。
 */
@Composable
internal fun BindPaymentSheet(
    visible: Boolean,
    selectedType: String,
    onTypeChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (String, String, String, String, String, String) -> Unit,
) {
    if (!visible) return
    var realName by remember { mutableStateOf("") }
    var accountNo by remember { mutableStateOf("") }
    var bankName by remember { mutableStateOf("") }
    var bankCode by remember { mutableStateOf("") }
    var branchName by remember { mutableStateOf("") }
    val isBank = selectedType == "bank_card"
    val canConfirm = realName.isNotBlank() && accountNo.isNotBlank() && (!isBank || bankName.isNotBlank())
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("绑定提现账号") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("bank_card", "alipay").forEach { type ->
                        Text(
                            accountTypeLabel(type),
                            color = if (type == selectedType) Color.White else SettingsTheme.Text.secondary,
                            fontSize = 13.sp,
                            modifier = Modifier.clip(RoundedCornerShape(14.dp))
                                .background(if (type == selectedType) SettingsTheme.Button.activeBackground else SettingsTheme.Input.containerBackground)
                                .clickable { onTypeChange(type) }.padding(horizontal = 12.dp, vertical = 5.dp),
                        )
                    }
                }
                OutlinedTextField(realName, { realName = it }, singleLine = true, label = { Text("户名") })
                OutlinedTextField(accountNo, { accountNo = it.trim() }, singleLine = true, label = { Text(if (isBank) "银行卡号" else "支付宝账号") })
                if (isBank) {
                    OutlinedTextField(bankName, { bankName = it }, singleLine = true, label = { Text("开户银行") })
                    OutlinedTextField(bankCode, { bankCode = it.trim() }, singleLine = true, label = { Text("银行编码（选填）") })
                    OutlinedTextField(branchName, { branchName = it }, singleLine = true, label = { Text("开户支行（选填）") })
                }
                Spacer(Modifier.height(2.dp))
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(selectedType, realName.trim(), accountNo, bankName.trim(), bankCode, branchName.trim()) },
                enabled = canConfirm,
            ) { Text("绑定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 解绑确认；[target] 为 null 时不显示 */
@Composable
internal fun UnbindConfirmDialog(target: PaymentAccountItem?, onDismiss: () -> Unit, onConfirm: (PaymentAccountItem) -> Unit) {
    if (target == null) return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("解绑账号") },
        text = { Text("确定解绑 ${accountTypeLabel(target.type)} ${target.accountNo} 吗？") },
        confirmButton = { TextButton(onClick = { onConfirm(target) }) { Text("解绑", color = SettingsTheme.Danger.primary) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
