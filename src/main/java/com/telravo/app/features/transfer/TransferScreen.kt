/*
 * Shows a peer-to-peer transfer form for a personal or group chat, with amount and remark input
 * and the receiver's header, and hands the actual send to the onSendTransfer callback. In a group,
 * it loads the group's member list through loadGroupMembers, leaves out the current user, and lets
 * a picker sheet choose the receiver unless one was preselected. Pressing send runs a gated chain:
 * it checks teen mode first, then asks MineApi whether a pay password exists, then opens
 * PaymentPasswordSheet. The verified password is passed to a send closure that was stored in
 * pendingSendAction. After onSendTransfer returns, a success overlay is shown.
 */
package com.telravo.app.features.transfer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.api.MineApi
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.teen.TeenModeBlockDialog
import com.telravo.app.core.teen.TeenModeGuard
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.features.chat.ChatType
import com.telravo.app.features.chat.widgets.GroupMemberPickerSheet
import com.telravo.app.features.profile.settings.PaymentPasswordSheet
import com.telravo.app.features.profile.settings.SetPayPasswordScreen
import com.telravo.app.features.profile.settings.payPassAccountFromCache
import com.telravo.app.openim.OpenIMGroupMembersInfo

import kotlinx.coroutines.launch

/**
 * P2P 转账页面
 */
class TransferScreen(
    private val chatType: ChatType = ChatType.PERSONAL,
    // ── 对方信息 ──
    private val peerGroupID: String = "",
    private val peerUserID: String = "",
    private val peerName: String = "",
    private val peerFaceURL: String = "",
    // ── 群聊：预选接收人 ──
    private val preselectedUserID: String = "",
    private val preselectedNickname: String = "",
    private val preselectedFaceURL: String = "",
    private val onSendTransfer: (Long, String, Long?, String, String, String) -> Unit =
        { _, _, _, _, _, _ -> },  // ← 第6参数 payPassword
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val isGroup = chatType == ChatType.GROUP

        var amount by remember { mutableStateOf("") }
        var remark by remember { mutableStateOf("") }
        var isSending by remember { mutableStateOf(false) }
        var showSuccess by remember { mutableStateOf(false) }
        var showPasswordSheet by remember { mutableStateOf(false) }
        // Holds the send closure between the pay-password check and password entry. It is cleared
        // on dismiss and after it runs, so each verification triggers at most one send.
        var pendingSendAction by remember { mutableStateOf<((String) -> Unit)?>(null) }
        var showNeedSetPayPassword by remember { mutableStateOf(false) }
        // Read once from cache and used only when pushing SetPayPasswordScreen.
        val account = remember { payPassAccountFromCache() }
        var showTeenBlock by remember { mutableStateOf(false) }

        // ── 群聊：选中的接收人（优先用预选，否则由 picker 赋值）──
        var selectedMember by remember {
            // Seeds the receiver from the preselected fields only when preselectedUserID is
            // non-blank. Otherwise it stays null until the picker assigns a member.
            mutableStateOf(
                if (preselectedUserID.isNotBlank())
                    OpenIMGroupMembersInfo(
                        userID = preselectedUserID,
                        nickname = preselectedNickname,
                        faceURL = preselectedFaceURL,
                    )
                else null
            )
        }
        var members by remember { mutableStateOf<List<OpenIMGroupMembersInfo>>(emptyList()) }
        var isLoadingMembers by remember { mutableStateOf(false) }
        var showMemberPicker by remember { mutableStateOf(false) }

        // ── 群聊：加载成员列表 ──
        LaunchedEffect(isGroup, peerGroupID) {
            // Runs again if isGroup or peerGroupID changes. isLoadingMembers is cleared only
            // inside the callback. If the current server user ID is blank, the whole list is kept
            // unfiltered.
            if (isGroup && peerGroupID.isNotBlank()) {
                isLoadingMembers = true
                loadGroupMembers(peerGroupID) { list ->
                    val selfId = AccountManager.getCurrentServerUserId()
                    members = if (selfId.isNotBlank()) list.filter { it.userID != selfId } else list
                    isLoadingMembers = false
                }
            }
        }

        // Rounded so that e.g. 0.29 yuan becomes 29 fen rather than 28
        val amountFen = Math.round((amount.toDoubleOrNull() ?: 0.0) * 100)
        // IDs must parse as Long. A non-numeric ID, or a group with no member selected yet, gives
        // null, which keeps canSend false.
        val receiverIdLong: Long? = when (chatType) {
            ChatType.GROUP -> selectedMember?.userID?.toLongOrNull()
            else -> peerUserID.toLongOrNull()
        }
        // For example, amount "." parses to null and becomes 0 fen, which disables sending. "0.01"
        // gives 1 fen, which enables it if a positive receiver ID exists.
        val canSend = amountFen > 0 && (receiverIdLong ?: 0L) > 0L && !isSending
        val manager = LocalFocusManager.current
        // Tapping anywhere in the page clears focus from the text fields.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
                .clearFocusOnTap(manager),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            ) {
                // ── 头部：接收人 ──
                TransferHeader(
                    isGroup = isGroup,
                    peerName = peerName.ifBlank { "对方" },
                    peerFaceURL = peerFaceURL,
                    selectedMember = selectedMember,
                    isLoadingMembers = isLoadingMembers,
                    onSelectMember = { showMemberPicker = true },
                )

                Spacer(Modifier.height(12.dp))

                // ── 金额 + 备注卡片 ──
                TransferFormCard(
                    amount = amount,
                    onAmountChange = { newVal ->
                        if (newVal.isEmpty() || newVal.matches(Regex("^\\d{0,6}(\\.\\d{0,2})?$"))) {
                            amount = newVal
                        }
                    },
                    remark = remark,
                    onRemarkChange = { if (it.length <= 30) remark = it },
                )

                Spacer(Modifier.height(24.dp))

                TransferSendButton(
                    enabled = canSend && !isSending,
                    isSending = isSending,
                    onClick = {
                        if (!canSend) return@TransferSendButton
                        if (TeenModeGuard.isBlocked()) { showTeenBlock = true; return@TransferSendButton }
                        scope.launch {
                            // If the check throws, it is treated as "password exists", so the flow
                            // goes on to the password sheet instead of the setup prompt.
                            val hasPayPass = try { MineApi.checkPayPass() } catch (e: Exception) { true }
                            if (!hasPayPass) {
                                showNeedSetPayPassword = true
                                return@launch
                            }
                            // Removes focus from the amount and remark fields before the password
                            // sheet appears.
                            manager.clearFocus()
                            // amountFen and receiverIdLong are the values captured when the button
                            // was pressed. remark and selectedMember are read from state only when
                            // the verified password arrives.
                            pendingSendAction = { payPwd: String ->
                                scope.launch {
                                    isSending = true
                                    val member = selectedMember
                                    // The remark falls back to "转账" when blank. Nickname and face
                                    // fall back to peerName and peerFaceURL when no group member
                                    // is selected, which is the case in personal chat.
                                    onSendTransfer(
                                        amountFen,
                                        remark.ifBlank { "转账" },
                                        receiverIdLong,
                                        member?.nickname ?: peerName,
                                        member?.faceURL ?: peerFaceURL,
                                        payPwd,
                                    )
                                    // onSendTransfer is a plain, non-suspending callback, and its
                                    // result is not checked. The success overlay is shown as soon
                                    // as it returns.
                                    isSending = false
                                    showSuccess = true
                                }
                            }
                            showPasswordSheet = true
                        }
                    },
                )

                Spacer(Modifier.height(32.dp))
            }

            if (showSuccess) {
                TransferSuccessOverlay(onDismiss = { showSuccess = false })
            }
            if (showPasswordSheet) {
                // Verifying hides the sheet, runs the stored send with the password, then clears
                // it. Dismissing discards the stored send without running it.
                PaymentPasswordSheet(
                    onDismiss = { showPasswordSheet = false; pendingSendAction = null },
                    onVerified = { pwd -> showPasswordSheet = false; pendingSendAction?.invoke(pwd); pendingSendAction = null },
                )
            }

            // ── 未设置支付密码提示 ──
            if (showNeedSetPayPassword) {
                // The confirm lambda is remembered per navigator. It clears the prompt flag before
                // pushing SetPayPasswordScreen with the cached account. onCancel leaves the flag
                // unchanged.
                val goSetPay = remember(navigator) { {
                    showNeedSetPayPassword = false
                    navigator.push(SetPayPasswordScreen(account = account))
                } }
                IosConfirmDialog(
                    title = "未设置支付密码",
                    message = "请先设置支付密码后再转账",
                    confirmText = "去设置",
                    cancelText = null,
                    onConfirm = goSetPay,
                    onCancel = {},
                )
            }
            // Shown when TeenModeGuard blocked the send before any network call was made.
            if (showTeenBlock) {
                TeenModeBlockDialog(onDismiss = { showTeenBlock = false }, action = "转账")
            }
        }

        // Gets the member list, which already excludes the current user, along with the loading
        // flag. Selecting a member replaces any preselected receiver and closes the sheet.
        if (showMemberPicker) {
            GroupMemberPickerSheet(
                members = members,
                isLoading = isLoadingMembers,
                onDismiss = { showMemberPicker = false },
                onSelect = { member ->
                    selectedMember = member
                    showMemberPicker = false
                },
            )
        }
    }
}
