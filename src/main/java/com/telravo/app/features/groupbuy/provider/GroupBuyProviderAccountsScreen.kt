/*
 * Shows the provider's sub-account list and the four ways to manage it. A screen model holds all
 * loading, list, error and submission state. Content collects the model's flows and keeps one
 * local state per overlay: a create flag and three nullable target accounts. Card actions either
 * go straight to the model (status toggle) or set that local state, which opens a bottom sheet or
 * the delete dialog. Each sheet keeps its own draft input and returns it through onSubmit. The
 * screen passes that input to the model along with a lambda that clears the overlay. When the
 * model reports expiry, the screen navigates to the provider login screen.
 */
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
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.groupbuy.merchant.GbMerchantCard
import com.telravo.app.features.groupbuy.merchant.GbMerchantInfoRow
import com.telravo.app.features.groupbuy.merchant.GbMerchantPasswordField
import com.telravo.app.features.groupbuy.merchant.GbMerchantSectionTitle
import com.telravo.app.features.groupbuy.merchant.GbMerchantStatusPill
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow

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
        // rememberScreenModel keeps one model instance for this screen across recompositions, so
        // every flow collected below comes from the same model.
        val model = rememberScreenModel { GroupBuyProviderAccountsScreenModel() }
        val loading by model.loading.collectAsState()
        val list by model.list.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.expired.collectAsState()
        val submitting by model.submitting.collectAsState()
        val formError by model.formError.collectAsState()
        // actingId is compared with each card's id; a match disables only that card's actions
        // while the other rows stay usable.
        val actingId by model.actingId.collectAsState()

        var showCreate by remember { mutableStateOf(false) }
        // A non-null target both opens its overlay and supplies the account it acts on; setting it
        // back to null closes the overlay.
        var passwordTarget by remember { mutableStateOf<GroupBuyProviderAccountSummary?>(null) }
        var roleTarget by remember { mutableStateOf<GroupBuyProviderAccountSummary?>(null) }
        var deleteTarget by remember { mutableStateOf<GroupBuyProviderAccountSummary?>(null) }

        // Keyed on expired, so the effect reruns each time the flag changes; only a true value
        // navigates, and a false value does nothing.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.replace(GroupBuyProviderLoginScreen())
        }

        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
                GroupBuyTopBar(
                    title = "子账号",
                    onBack = { AppNavigator.pop() },
                )
                // The full-page spinner appears only when nothing is loaded yet. A reload with
                // accounts already shown keeps them on screen. For example, loading=true with 3
                // accounts shows the list, while loading=true with 0 accounts shows the spinner.
                // When loading is false and the list is empty, only the error line, create button
                // and hint are shown.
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
                        // orEmpty turns a null page error into an empty string for the error line.
                        MerchantErrorLine(error.orEmpty())
                        MerchantPrimaryButton("新建子账号", onClick = { showCreate = true })
                        Text(
                            "子账号用手机号 + 密码登录服务商端，与服务区域绑定，只能在 App 的「商家中心 → 团购服务商」里进入。",
                            color = GroupBuyColors.hintText,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                        // One card per account, in the model's list order. The toggle calls the
                        // model directly, while the role, password and delete actions only record
                        // the item so the matching overlay opens.
                        list.forEach { item ->
                            AccountCard(
                                account = item,
                                acting = actingId == item.id,
                                onToggle = { model.toggleStatus(item) },
                                onChangeRole = { roleTarget = item },
                                onChangePassword = { passwordTarget = item },
                                onDelete = { deleteTarget = item },
                            )
                        }
                        Spacer(Modifier.height(16.dp))
                    }
                }
            }

            // Overlays come after the list column inside the Box, so they are drawn above it.
            if (showCreate) {
                // The sheet's name is nullable, so it becomes an empty string before reaching the
                // model. The trailing lambda clears showCreate, so after a submit the sheet stays
                // open until the model invokes that lambda.
                CreateAccountSheet(
                    submitting = submitting,
                    error = formError,
                    onDismiss = { showCreate = false },
                    onSubmit = { mobile, name, role, password ->
                        model.create(mobile, name.orEmpty(), role, password) { showCreate = false }
                    },
                )
            }
            // target is captured here, so the role is submitted for the account that opened the
            // sheet, paired with its id.
            roleTarget?.let { target ->
                ChangeRoleSheet(
                    account = target,
                    submitting = submitting,
                    error = formError,
                    onDismiss = { roleTarget = null },
                    onSubmit = { role ->
                        model.updateRole(target.id, role) { roleTarget = null }
                    },
                )
            }
            // Same pattern as the role sheet: the captured target's id goes with the new password,
            // and the trailing lambda clears passwordTarget.
            passwordTarget?.let { target ->
                ChangePasswordSheet(
                    account = target,
                    submitting = submitting,
                    error = formError,
                    onDismiss = { passwordTarget = null },
                    onSubmit = { password ->
                        model.resetPassword(target.id, password) { passwordTarget = null }
                    },
                )
            }
            // While submitting, back and outside taps are ignored and both buttons are disabled.
            // During that time only the model's completion lambda can close the dialog.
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

/**
 * Pairs of role key sent to the model and tab label, in tab order. Only these three keys can be
 * picked in the create and change-role sheets. An account whose role is not one of these keys
 * opens the role sheet with no tab selected.
 */
private val ASSIGNABLE_ROLES = listOf(
    "manager" to "运营",
    "finance" to "财务",
    "viewer" to "只读",
)

/**
 * Title is the name, or the mobile when the name is blank. The subtitle joins the role text and
 * mobile with a dot, followed by a status pill and info rows for last login and app binding. All
 * four actions share the single acting flag, so they lock and unlock together.
 */
@Composable
internal fun AccountCard(
    account: GroupBuyProviderAccountSummary,
    acting: Boolean,
    onToggle: () -> Unit,
    onChangeRole: () -> Unit,
    onChangePassword: () -> Unit,
    onDelete: () -> Unit,
) {
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    account.name.ifBlank { account.mobile },
                    color = GroupBuyColors.titleText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    gbProviderRoleText(account.role) + " · " + account.mobile,
                    color = GroupBuyColors.subText,
                    fontSize = 12.sp,
                )
            }
            // Only status 1 counts as active. Any other value, such as 0, shows 已停用 in the accent
            // color.
            GbMerchantStatusPill(
                text = if (account.status == 1) "正常" else "已停用",
                color = if (account.status == 1) Color(0xFF16A34A) else GroupBuyColors.accent,
            )
        }
        GbMerchantInfoRow(
            label = "最近登录",
            value = gbProviderTimeText(account.lastLoginTime),
        )
        // boundApp is shown as a plain yes/no label and has no action here.
        GbMerchantInfoRow(
            label = "绑定荟音",
            value = if (account.boundApp) "已绑定" else "未绑定",
        )
        // Owner accounts get no action row, so they cannot be toggled, re-roled, reset or deleted
        // from this screen.
        if (!account.isOwner) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // The label follows the current status: an active account offers 停用 and a disabled
                // one offers 启用. Only the item is passed on through onToggle, so the new state is
                // decided by the model.
                AccountAction(
                    text = if (account.status == 1) "停用" else "启用",
                    color = if (account.status == 1) GroupBuyColors.subText else GroupBuyColors.accent,
                    enabled = !acting,
                    onClick = onToggle,
                )
                AccountAction(
                    text = "改角色",
                    color = GroupBuyColors.subText,
                    enabled = !acting,
                    onClick = onChangeRole,
                )
                AccountAction(
                    text = "重置密码",
                    color = GroupBuyColors.subText,
                    enabled = !acting,
                    onClick = onChangePassword,
                )
                AccountAction(
                    text = "删除",
                    color = GroupBuyColors.accent,
                    enabled = !acting,
                    onClick = onDelete,
                )
            }
        }
    }
}

/**
 * When disabled, the text switches to the hint color and the click modifier is left off entirely,
 * so taps do nothing.
 */
@Composable
private fun AccountAction(text: String, color: Color, enabled: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        color = if (enabled) color else GroupBuyColors.hintText,
        fontSize = 13.sp,
        modifier = Modifier
            .padding(vertical = 4.dp)
            .then(if (enabled) Modifier.groupBuyClickable(onClick) else Modifier),
    )
}

/**
 * Draft fields use remember without keys, so they last only while the sheet is composed. Because
 * the screen removes the sheet when showCreate turns false, reopening starts from blank fields.
 */
@Composable
internal fun CreateAccountSheet(
    submitting: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSubmit: (mobile: String, name: String?, role: String, password: String) -> Unit,
) {
    var mobile by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // Defaults to manager, the first assignable role, so a role is always selected.
    var role by remember { mutableStateOf("manager") }
    var password by remember { mutableStateOf("") }
    AppBottomSheet(title = "新建子账号", onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            MerchantFormRow(label = "手机号") {
                MerchantField(
                    value = mobile,
                    onValueChange = { mobile = it.filter(Char::isDigit).take(11) },
                    placeholder = "子账号登录手机号",
                    keyboardType = KeyboardType.Phone,
                )
            }
            MerchantFormRow(label = "名称") {
                MerchantField(
                    value = name,
                    onValueChange = { name = it.take(32) },
                    placeholder = "如「杭州运营小王」",
                )
            }
            MerchantFormRow(label = "角色") {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One equal-width tab per assignable role; tapping a tab only changes the
                    // local selection.
                    ASSIGNABLE_ROLES.forEach { (key, text) ->
                        GbProviderTab(
                            text = text,
                            selected = role == key,
                            onClick = { role = key },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
            MerchantFormRow(label = "初始密码") {
                GbMerchantPasswordField(
                    value = password,
                    onValueChange = { password = it.take(32) },
                    hint = "至少 6 位",
                )
            }
            GbMerchantSectionTitle(title = "权限说明")
            Text(
                "运营：拓展商家、代提入驻、处理绑定\n财务：查看资金、发起提现\n只读：仅查看",
                color = GroupBuyColors.hintText,
                fontSize = 12.sp,
                lineHeight = 19.sp,
            )
            MerchantErrorLine(error.orEmpty())
            // Enabled only with exactly 11 mobile digits, a password of at least 6 characters, and
            // no submission in progress. For example, 10 digits or a 5-character password keeps it
            // disabled.
            MerchantPrimaryButton(
                text = "创建",
                loading = submitting,
                enabled = mobile.length == 11 && password.length >= 6 && !submitting,
                onClick = { onSubmit(mobile, name, role, password) },
            )
        }
    }
}

@Composable
internal fun ChangePasswordSheet(
    account: GroupBuyProviderAccountSummary,
    submitting: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSubmit: (password: String) -> Unit,
) {
    // Keyed on account.id, so switching to another account starts with an empty field instead of
    // carrying over the previous draft.
    var password by remember(account.id) { mutableStateOf("") }
    AppBottomSheet(title = "重置密码", onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "为「${account.name.ifBlank { account.mobile }}」设置新密码，保存后该账号的登录状态会立即失效，需要重新登录。",
                color = GroupBuyColors.subText,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            GbMerchantPasswordField(
                value = password,
                onValueChange = { password = it.take(32) },
                hint = "新密码，至少 6 位",
            )
            MerchantErrorLine(error.orEmpty())
            // Only the password length and the submitting flag gate saving; the model receives the
            // raw text.
            MerchantPrimaryButton(
                text = "保存",
                loading = submitting,
                enabled = password.length >= 6 && !submitting,
                onClick = { onSubmit(password) },
            )
        }
    }
}

@Composable
internal fun ChangeRoleSheet(
    account: GroupBuyProviderAccountSummary,
    submitting: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onSubmit: (role: String) -> Unit,
) {
    // Starts at the account's current role and is keyed on account.id, so opening the sheet for a
    // different account reseeds the selection.
    var role by remember(account.id) { mutableStateOf(account.role) }
    AppBottomSheet(title = "修改角色", onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "为「${account.name.ifBlank { account.mobile }}」设置新角色，保存后立即生效。",
                color = GroupBuyColors.subText,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Same three tabs as the create sheet, compared against the local draft rather
                // than the account's stored role.
                ASSIGNABLE_ROLES.forEach { (key, text) ->
                    GbProviderTab(
                        text = text,
                        selected = role == key,
                        onClick = { role = key },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            GbMerchantSectionTitle(title = "权限说明")
            Text(
                "运营：拓展商家、代提入驻、处理绑定\n财务：查看资金、发起提现\n只读：仅查看",
                color = GroupBuyColors.hintText,
                fontSize = 12.sp,
                lineHeight = 19.sp,
            )
            MerchantErrorLine(error.orEmpty())
            // Stays disabled until a different role is picked, so an unchanged role is never
            // submitted. For example, a manager account with manager still selected cannot save.
            MerchantPrimaryButton(
                text = "保存",
                loading = submitting,
                enabled = role != account.role && !submitting,
                onClick = { onSubmit(role) },
            )
        }
    }
}
