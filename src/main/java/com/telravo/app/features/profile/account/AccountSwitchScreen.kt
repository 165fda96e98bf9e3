/*
 * Shows a full-page list of saved accounts, highlights the one matching the current account id,
 * and lets the user switch, add or swipe-delete accounts. Content gets a screen model, collects
 * its accounts, current id and switching flows as Compose state, and asks it to refresh once. A
 * swipe only records the account as pending. That opens a confirm dialog, and only confirming
 * calls the model's delete. While switching is true, rows and the add button are disabled and a
 * translucent overlay with a spinner covers the page.
 */
package com.telravo.app.features.profile.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.IosConfirmDialog

/**
 * 刷新 → accounts 列表 + 高亮当前账号。
 */
class AccountSwitchScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel hands back the same model across recompositions, so the collected
        // flows and the refresh result are not rebuilt on each redraw.
        val model = rememberScreenModel { AccountSwitchScreenModel() }
        val accounts by model.accounts.collectAsState()
        val currentId by model.currentAccountId.collectAsState()
        val switching by model.switching.collectAsState()
        // Keyed on Unit, so refresh runs when the screen enters composition rather than on every
        // recomposition.
        LaunchedEffect(Unit) { model.refresh() }

        // 待删除账号（非空时显示 iOS 删除确认 dialog）
        var pendingDelete by remember { mutableStateOf<AccountManager.AccountInfo?>(null) }

        Box(
            Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground),
        ) {
            Column(Modifier.fillMaxSize()) {
                AccountSwitchTopBar()

                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
                ) {
                    // Keying rows by accountId keeps each row's swipe state attached to its
                    // account when the list changes; duplicate ids in accounts would break this
                    // keying.
                    items(accounts, key = { it.accountId }) { info ->
                        // 账号行左滑删除
                        SwipeToDeleteRow(onDelete = { pendingDelete = info }) {
                            // A null currentId matches no row, so nothing is highlighted;
                            // disabling while switching stops a second switch from starting
                            // mid-switch.
                            AccountRow(
                                info = info,
                                isCurrent = info.accountId == currentId,
                                enabled = !switching,
                                onClick = { model.onClickAccount(info.accountId) },
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                    }

                    // 列表末尾：添加新账号按钮
                    item {
                        AddAccountButton(
                            enabled = !switching,
                            onClick = model::onClickAddAccount,
                        )
                    }
                }
            }

            // switching 中显示 loading 遮罩（半透明黑 + spinner），铺满整页
            if (switching) {
                // Declared after the Column in the same Box, so it is drawn above the list and top
                // bar.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color(0x33000000)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = Color.White)
                }
            }
        }

        // iOS 风格删除确认弹窗：确认 → 关弹窗并删除账号；取消 → 仅关弹窗。
        pendingDelete?.let { target ->
            val isCurrent = target.accountId == currentId
            // isCurrent is derived from the latest currentId, so deleting the active account gets
            // the log-out title and message instead of the plain delete text.
            IosConfirmDialog(
                title = if (isCurrent) "退出并删除当前账号" else "删除账号",
                message = if (isCurrent) {
                    "这是当前账号，删除后将退出登录。\n确定删除「${target.displayLabel()}」吗？"
                } else {
                    "确定删除账号「${target.displayLabel()}」吗？\n本地缓存的登录信息将被清除。"
                },
                confirmLabel = "删除",
                confirmColor = SettingsTheme.Danger.primary,
                onConfirm = {
                    pendingDelete = null
                    model.onDeleteAccount(target.accountId)
                },
                onDismiss = { pendingDelete = null },
            )
        }
    }
}
