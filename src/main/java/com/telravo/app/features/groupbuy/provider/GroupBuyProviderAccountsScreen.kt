package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.model.GroupBuyProviderAccountSummary
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantPrimaryButton

/**
 * 服务商端「子账号」列表页。
 *
 *  - 新建 / 改角色 / 重置密码各用一个表单弹层；删除用 AlertDialog 二次确认
 *  - 表单错误从 screenModel.formError 读，和页面错误 error 区分
 *  - 会话过期时跳回服务商登录页
 */
class GroupBuyProviderAccountsScreen : Screen {

    @Composable
    override fun Content() {
        val model = rememberScreenModel { GroupBuyProviderAccountsScreenModel() }
        val loading by model.loading.collectAsState()
        val list by model.list.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.expired.collectAsState()
        val submitting by model.submitting.collectAsState()
        val formError by model.formError.collectAsState()
        val actingId by model.actingId.collectAsState()

        var showCreate by remember { mutableStateOf(false) }
        // Each target holds the summary captured when its card was tapped. The sheet shows that
        // snapshot even if the list reloads, and the request uses its id.
        var passwordTarget by remember { mutableStateOf<GroupBuyProviderAccountSummary?>(null) }
        var roleTarget by remember { mutableStateOf<GroupBuyProviderAccountSummary?>(null) }
        var deleteTarget by remember { mutableStateOf<GroupBuyProviderAccountSummary?>(null) }

        // Keyed on expired so it fires when the flag flips. replace rather than push keeps this
        // screen off the back stack, so back from login cannot return here.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.replace(GroupBuyProviderLoginScreen())
        }

        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
                GroupBuyTopBar(
                    title = "子账号",
                    onBack = { AppNavigator.pop() },
                )
                // The full-page spinner shows only on a load with nothing to display. When a list
                // already exists, it stays visible during a reload instead of being swapped for
                // the spinner.
                if (loading && list.isEmpty()) {
                    GroupBuyLoading(Modifier.weight(1f))
                } else {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        MerchantErrorLine(error)
                        MerchantPrimaryButton("新建子账号", onClick = { showCreate = true })
                        Text(
                            "子账号用手机号 + 密码登录服务商端，与服务区域绑定，只能在 App 的「商家中心 → 团购服务商」里进入。",
                            color = GroupBuyColors.hintText,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                        // actingId holds a single id, so at most one card is marked busy at a
                        // time.
                        list.forEach { item ->
                            AccountCard(
                                summary = item,
                                isActing = actingId == item.id,
                                onToggle = { model.toggleStatus(item) },
                                onChangeRole = { roleTarget = item },
                                onResetPassword = { passwordTarget = item },
                                onDelete = { deleteTarget = item },
                            )
                        }
                        Spacer(Modifier.height(16.dp))
                    }
                }
            }

            if (showCreate) {
                CreateAccountSheet(
                    submitting = submitting,
                    formError = formError,
                    onDismiss = { showCreate = false },
                    onSubmit = { mobile, name, role, password ->
                        model.create(mobile, name, role, password) { showCreate = false }
                    },
                )
            }
            // All sheets read the same submitting flag and formError from the model, not per-sheet
            // state.
            roleTarget?.let { target ->
                ChangeRoleSheet(
                    summary = target,
                    submitting = submitting,
                    formError = formError,
                    onDismiss = { roleTarget = null },
                    onSave = { role ->
                        model.updateRole(target.id, role) { roleTarget = null }
                    },
                )
            }
            passwordTarget?.let { target ->
                ChangePasswordSheet(
                    summary = target,
                    submitting = submitting,
                    formError = formError,
                    onDismiss = { passwordTarget = null },
                    onSave = { password ->
                        model.resetPassword(target.id, password) { passwordTarget = null }
                    },
                )
            }
            deleteTarget?.let { target ->
                AlertDialog(
                    onDismissRequest = { if (!submitting) deleteTarget = null },
                    title = { Text("删除子账号") },
                    text = {
                        val label = target.name.takeIf { it.isNotBlank() } ?: target.mobile
                        Text(
                            "确定删除「$label」吗？删除后该账号立即失去全部权限；该手机号之后可以重新添加为子账号，也可以自行注册服务商。",
                            color = GroupBuyColors.subText,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                        )
                    },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                model.delete(target.id) { deleteTarget = null }
                            },
                            enabled = !submitting,
                        ) {
                            // The confirm label switches to a busy text while submitting, matching
                            // the disabled state.
                            Text(if (submitting) "处理中…" else "删除", color = GroupBuyColors.accent)
                        }
                    },
                    dismissButton = {
                        TextButton(
                            onClick = { deleteTarget = null },
                            enabled = !submitting,
                        ) {
                            Text("取消")
                        }
                    },
                )
            }
        }
    }
}
