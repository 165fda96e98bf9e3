/*
 * Shows the user's bound withdrawal accounts and lets them bind new ones or unbind existing ones.
 * All state lives in remembered Compose values inside Content. loadAccounts is given three
 * lambdas: the first stores the list, the second flags an error, and the third clears isLoading.
 * The first load and the retry pass all three. Reloads after a successful bind or unbind pass only
 * the first, so the loading and error flags are left alone. The bind sheet and unbind dialog call
 * WalletApi in coroutines from the composition scope and then refresh the list.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.PaymentAccountItem
import com.telravo.app.core.theme.SettingsTheme

import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.telravo.app.core.navigation.AppNavigator

/**
 * Has no constructor state; everything below is lost when Content leaves composition.
 */
class PaymentAccountScreen : Screen {

    @Composable
    override fun Content() {
        // Coroutines launched here are cancelled when Content leaves composition, which includes
        // in-flight bind and unbind calls.
        val scope = rememberCoroutineScope()

        var accounts by remember { mutableStateOf<List<PaymentAccountItem>>(emptyList()) }
        // Starts true so the spinner shows on the first frame, before the LaunchedEffect has run.
        var isLoading by remember { mutableStateOf(true) }
        var loadError by remember { mutableStateOf(false) }

        // BottomSheet 状态：显示与否 + 当前选中类型
        var showBindSheet by remember { mutableStateOf(false) }
        // Kept across sheet openings, so the sheet reopens with the last chosen type, not the
        // default.
        var selectedType by remember { mutableStateOf("bank_card") }

        // 解绑确认 Dialog 状态：非空时显示，存放待解绑账号
        var pendingUnbind by remember { mutableStateOf<PaymentAccountItem?>(null) }

        // 首次进入时加载账号列表
        LaunchedEffect(Unit) {
            // A Unit key runs this once per entry into composition, not on every recomposition.
            loadAccounts(
                { accounts = it; loadError = false },
                { loadError = true },
                { isLoading = false },
            )
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TopBar()

                // Branch order matters: loading beats error, and error beats empty. If isLoading
                // and loadError are both true, only the spinner shows.
                when {
                    isLoading -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 80.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(28.dp),
                                color = Color(0xFF4A8FEF),
                                strokeWidth = 2.5.dp,
                            )
                        }
                    }
                    loadError -> {
                        // Both flags are reset before launching, so the spinner replaces the error
                        // hint at once.
                        LoadErrorHint(onRetry = {
                            isLoading = true
                            loadError = false
                            scope.launch {
                                loadAccounts(
                                    { accounts = it; loadError = false },
                                    { loadError = true },
                                    { isLoading = false },
                                )
                            }
                        })
                    }
                    // Reached only after a load finished without the error flag, so an empty list
                    // here means no accounts are bound.
                    accounts.isEmpty() -> {
                        EmptyState()
                    }
                    else -> {
                        SectionCard(title = "已绑定的提现账号") {
                            // Each row's lambda captures its own account, so the dialog opens for
                            // the row that was tapped.
                            accounts.forEach { account ->
                                AccountRow(
                                    account = account,
                                    onUnbindClick = { pendingUnbind = account },
                                )
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Shown below every state, including loading and error, so binding is always
                // available.
                BindEntry(onClick = { showBindSheet = true })

                Spacer(modifier = Modifier.height(28.dp))
            }

            // 绑定类型选择 BottomSheet
            BindPaymentSheet(
                visible = showBindSheet,
                selectedType = selectedType,
                onTypeChange = { selectedType = it },
                onDismiss = { showBindSheet = false },
                onConfirm = { type, realName, accountNo, bankName, bankCode, branchName ->
                    scope.launch {
                        // The six values are passed positionally in the order the sheet's
                        // onConfirm supplies them.
                        val result = WalletApi.bindPaymentAccount(
                            type,
                            realName,
                            accountNo,
                            bankName,
                            bankCode,
                            branchName,
                        )
                        // A null result leaves the sheet open with its input, and nothing else
                        // changes.
                        if (result != null) {
                            // Only the success lambda is set, so a failed reload keeps the old
                            // list and leaves no error hint.
                            loadAccounts({ accounts = it }, {}, {})
                            // The sheet closes only after the reload call returns.
                            showBindSheet = false
                        }
                    }
                },
            )

            // 解绑确认弹窗
            UnbindConfirmDialog(
                target = pendingUnbind,
                onDismiss = { pendingUnbind = null },
                onConfirm = { account ->
                    scope.launch {
                        // The dialog has already closed by the time this runs, because
                        // pendingUnbind is cleared outside the coroutine.
                        val ok = WalletApi.unbindPaymentAccount(account.id)
                        // On false the list is not reloaded and the account stays visible.
                        if (ok) loadAccounts({ accounts = it }, {}, {})
                    }
                    pendingUnbind = null
                },
            )
        }
    }
}

@Composable
private fun TopBar() {
    Row(
        Modifier.fillMaxWidth().background(SettingsTheme.TopBar.background).statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = { AppNavigator.pop() }, Modifier.size(40.dp)) {
            Text("←", fontSize = 20.sp, color = SettingsTheme.TopBar.titleText)
        }
        Text(
            "提现账号",
            modifier = Modifier.weight(1f),
            color = SettingsTheme.TopBar.titleText,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.width(40.dp))
    }
}
