package com.telravo.app.features.redpacket

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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

import com.telravo.app.core.teen.TeenModeGuard
import com.telravo.app.core.teen.TeenModeBlockDialog
import com.telravo.app.core.ui.AmountKeypad
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.features.chat.ChatType
import com.telravo.app.features.chat.widgets.GroupMemberPickerSheet
import com.telravo.app.features.profile.settings.payPassAccountFromCache
import com.telravo.app.features.profile.settings.PaymentPasswordSheet
import com.telravo.app.features.profile.settings.SetPayPasswordScreen
import com.telravo.app.openim.OpenIMGroupMembersInfo

import kotlinx.coroutines.launch

/**
 * Compose screen for a red packet in a group or private chat. onSendRedPacket is passed through to
 * doSend along with the packet's type, total in fen, count, greeting and exclusive recipient.
 */
class RedPacketScreen(
    private val chatType: ChatType = ChatType.GROUP,
    val peerGroupID: String = "",
    val peerUserID: String = "",
    val onSendRedPacket: ((redPacketType: Int, amountFen: Long, count: Int, greeting: String, expireHours: Long, exclusiveUserId: String) -> Unit)? = null,
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()

        val isGroup = chatType == ChatType.GROUP

        // Groups start on LUCKY; private chats start on NORMAL, the only type without a group.
        var redPacketType by remember {
            mutableStateOf(if (isGroup) RedPacketType.LUCKY else RedPacketType.NORMAL)
        }
        var amountText by remember { mutableStateOf("") }
        var count by remember { mutableIntStateOf(0) }
        var greeting by remember { mutableStateOf("") }
        var isSending by remember { mutableStateOf(false) }
        var showSuccess by remember { mutableStateOf(false) }
        var showPayPasswordSheet by remember { mutableStateOf(false) }
        var payPasswordCallback by remember { mutableStateOf<((String) -> Unit)?>(null) }
        var keypadTarget by remember { mutableStateOf<KeypadTarget?>(null) }
        var keypadSuppressed by remember { mutableStateOf(false) }
        var showSetPayPasswordDialog by remember { mutableStateOf(false) }
        var showTeenDialog by remember { mutableStateOf(false) }
        // The account is read from the cache once when the screen first composes.
        val payPassAccount = remember { payPassAccountFromCache() }

        var exclusiveUserId by remember { mutableStateOf("") }
        var exclusiveName by remember { mutableStateOf("") }
        var exclusiveFace by remember { mutableStateOf("") }

        var showMemberPicker by remember { mutableStateOf(false) }
        var members by remember { mutableStateOf<List<OpenIMGroupMembersInfo>>(emptyList()) }
        var membersLoading by remember { mutableStateOf(false) }
        // 0 means unknown; the count is not capped while it is 0.
        var groupMemberCount by remember { mutableStateOf(0) }

        val isGroupValue = isGroup

        LaunchedEffect(isGroupValue, peerGroupID) {
            if (!isGroupValue || peerGroupID.isBlank()) return@LaunchedEffect
            membersLoading = true
            runCatching {
                val summary = groupsService.getGroupSummary(peerGroupID)
                // Reset to 0 (no cap) while loading. It is set only after the member list arrives,
                // so on failure the count stays uncapped rather than limited by a stale value.
                groupMemberCount = 0
                members = groupsService.getAllGroupMemberList(
                    groupID = peerGroupID,
                    pageSize = if (summary.memberCount > 0) summary.memberCount else 200,
                )
                groupMemberCount = summary.memberCount
            }.onFailure {
                members = emptyList()
            }
            // runCatching keeps a failed load from escaping, so loading always ends here.
            membersLoading = false
        }

        // Leaving EXCLUSIVE drops the chosen recipient, so a stale user ID is never sent with
        // another type.
        LaunchedEffect(redPacketType) {
            if (redPacketType != RedPacketType.EXCLUSIVE) {
                exclusiveUserId = ""
                exclusiveName = ""
                exclusiveFace = ""
            }
        }

        // A count typed before the member count was known is clamped down once it arrives.
        LaunchedEffect(groupMemberCount) {
            if (groupMemberCount > 0 && count > groupMemberCount) {
                count = groupMemberCount
            }
        }

        val focusManager = LocalFocusManager.current

        LaunchedEffect(showPayPasswordSheet) {
            if (showPayPasswordSheet) focusManager.clearFocus()
        }

        LaunchedEffect(showMemberPicker) {
            if (showMemberPicker) focusManager.clearFocus()
        }

        val amount = amountText.toDoubleOrNull() ?: 0.0
        val isExclusive = redPacketType == RedPacketType.EXCLUSIVE
        // Private chats and exclusive packets don't require a count.
        val countEnabled = isGroup && !isExclusive

        // When a group packet is NORMAL the typed amount is what each person gets; otherwise it is
        // the total, split evenly by count. For example, 10.00 with count 4 shows 2.50 each for
        // LUCKY, but 10.00 each for NORMAL.
        val perPerson = when {
            isGroup && redPacketType == RedPacketType.NORMAL -> amount
            count > 0 -> amount / count
            else -> 0.0
        }
        // Mirrors perPerson. A NORMAL group packet of 5.00 with count 3 totals 15.00; every other
        // type's total is the typed amount.
        val totalAmount = when {
            isGroup && redPacketType == RedPacketType.NORMAL -> amount * count
            else -> amount
        }
        // Drives the send button and the keypad confirm key. handleSend repeats these checks and
        // adds the teen-mode check.
        val canSend = amount > 0 &&
            !isSending &&
            (!countEnabled || count >= 1) &&
            (!isExclusive || exclusiveUserId.isNotBlank())

        fun handleSend() {
            // Teen mode is checked before form validation, so a blocked user sees the block dialog
            // even with a valid form.
            if (TeenModeGuard.isBlocked()) {
                showTeenDialog = true
                return
            }
            if (amount <= 0) {
                AppToast.show("请输入红包金额")
                return
            }
            if (isExclusive && exclusiveUserId.isBlank()) {
                AppToast.show("请选择专属对象")
                return
            }
            if (countEnabled && count < 1) {
                AppToast.show("请填写红包个数")
                return
            }
            // The per-person amount is converted to fen before multiplying, so the total is an
            // exact multiple of it. For example, 0.01 becomes 1 fen, and 3 recipients give 3 fen.
            val amountFen = redPacketYuanToFen(amount)

            // Normal group packets send the per-person amount to every recipient.
            fun sendTotalFen(sendCount: Int): Long =
                if (isGroup && redPacketType == RedPacketType.NORMAL) amountFen * sendCount else amountFen

            scope.launch {
                // Focus is cleared before sending so the system keyboard closes before any payment
                // sheet opens.
                focusManager.clearFocus()
                doSend(
                    isGroup = isGroup,
                    type = redPacketType,
                    totalFen = sendTotalFen(count),
                    count = count,
                    greeting = greeting,
                    exclusiveUserId = exclusiveUserId,
                    navigator = navigator,
                    onSendRedPacket = onSendRedPacket,
                    onSendingChange = { isSending = it },
                    onShowPaySheet = { callback ->
                        payPasswordCallback = callback
                        showPayPasswordSheet = true
                    },
                    onSuccess = { showSuccess = true },
                    onSetPasswordDialog = { show ->
                        if (show) showSetPayPasswordDialog = true
                    },
                )
            }
        }

        val imeBottomPadding = WindowInsets.ime.asPaddingValues().calculateBottomPadding()
        val isImeVisible = imeBottomPadding > 0.dp
        // The custom keypad is hidden while the system keyboard is up or any sheet or dialog is
        // showing, so they never overlap.
        val isKeypadVisible = keypadTarget != null &&
            !keypadSuppressed &&
            !isImeVisible &&
            !showPayPasswordSheet &&
            !showMemberPicker &&
            !showSetPayPasswordDialog
        val scrollState = rememberScrollState()

        // Scrolls to the bottom when either keyboard appears, keeping the send button above it.
        LaunchedEffect(isImeVisible, isKeypadVisible) {
            if (isImeVisible || isKeypadVisible) {
                scrollState.animateScrollTo(scrollState.maxValue)
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(PageBackground)
                .clearFocusOnTap(focusManager, onTap = { keypadTarget = null }),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                RedPacketHeader()
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .then(if (isImeVisible) Modifier.imePadding() else Modifier)
                        .verticalScroll(scrollState)
                        .clearFocusOnTap(focusManager, onTap = { keypadTarget = null }),
                ) {
                    if (isGroup) {
                        TypeTabs(
                            current = redPacketType,
                            onSelect = {
                                focusManager.clearFocus()
                                redPacketType = it
                                if (keypadTarget == KeypadTarget.COUNT) {
                                    keypadTarget = KeypadTarget.AMOUNT
                                }
                            },
                        )
                    } else {
                        Spacer(Modifier.height(12.dp))
                    }
                    FormCard(
                        isGroup = isGroup,
                        redPacketType = redPacketType,
                        amountText = amountText,
                        amountKeypadActive = keypadTarget == KeypadTarget.AMOUNT && !keypadSuppressed,
                        onAmountClick = {
                            focusManager.clearFocus()
                            keypadTarget = KeypadTarget.AMOUNT
                        },
                        count = count,
                        countKeypadActive = keypadTarget == KeypadTarget.COUNT && !keypadSuppressed,
                        onCountClick = {
                            focusManager.clearFocus()
                            keypadTarget = KeypadTarget.COUNT
                        },
                        perPersonText = if (amount > 0) {
                            "每人 ¥${formatRedPacketYuan(perPerson)}"
                        } else {
                            "每人 ¥0.00"
                        },
                        exclusiveUserId = exclusiveUserId,
                        exclusiveName = exclusiveName,
                        exclusiveFace = exclusiveFace,
                        onExclusiveClick = {
                            focusManager.clearFocus()
                            showMemberPicker = true
                        },
                    )
                    Spacer(Modifier.height(12.dp))
                    GreetingCard(
                        greeting = greeting,
                        onGreetingChange = { greeting = it },
                        onKeypadSuppressedChange = { suppressed ->
                            keypadSuppressed = suppressed
                            if (suppressed) keypadTarget = null
                        },
                    )
                    Spacer(Modifier.height(12.dp))
                    TotalPreview(totalAmount = totalAmount)
                    Spacer(Modifier.height(16.dp))
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        SendButton(enabled = canSend, onClick = ::handleSend)
                    }
                    Spacer(Modifier.height(24.dp))
                }
                if (isKeypadVisible) {
                    // Swallows taps on the keypad area so they don't clear the keypad target.
                    Box(
                        modifier = Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {},
                        ),
                    ) {
                        AmountKeypad(
                            value = when (keypadTarget) {
                                // A count of 0 is shown as empty, so the keypad starts blank.
                                KeypadTarget.AMOUNT -> amountText
                                else -> if (count > 0) count.toString() else ""
                            },
                            onValueChange = { newValue ->
                                when (keypadTarget) {
                                    KeypadTarget.AMOUNT -> amountText = newValue
                                    else -> {
                                        // Non-digits are stripped, and an empty or unparsable
                                        // value becomes 0. maxLength 4 limits input to 9999.
                                        val parsed = newValue.filter { it.isDigit() }.toIntOrNull() ?: 0
                                        count = if (parsed < 0) {
                                            0
                                        } else {
                                            // Capped at the group's member count once it is known.
                                            if (groupMemberCount > 0 && parsed > groupMemberCount) {
                                                groupMemberCount
                                            } else {
                                                parsed
                                            }
                                        }
                                    }
                                }
                            },
                            onConfirm = ::handleSend,
                            confirmEnabled = canSend,
                            maxLength = if (keypadTarget == KeypadTarget.AMOUNT) 6 else 4,
                            allowDecimal = keypadTarget == KeypadTarget.AMOUNT,
                        )
                    }
                }
            }

            if (showSuccess) {
                SendSuccessOverlay(onDismiss = { showSuccess = false })
            }

            if (showMemberPicker) {
                GroupMemberPickerSheet(
                    members = members,
                    isLoading = membersLoading,
                    onDismiss = { showMemberPicker = false },
                    onSelect = { member ->
                        exclusiveUserId = member.userID
                        exclusiveName = member.nickname
                        exclusiveFace = member.faceURL
                        showMemberPicker = false
                    },
                )
            }

            if (showPayPasswordSheet) {
                PaymentPasswordSheet(
                    onDismiss = {
                        showPayPasswordSheet = false
                        payPasswordCallback = null
                    },
                    onPasswordComplete = { pwd ->
                        showPayPasswordSheet = false
                        payPasswordCallback?.invoke(pwd)
                        payPasswordCallback = null
                    },
                )
            }

            if (showSetPayPasswordDialog) {
                IosConfirmDialog(
                    title = "未设置支付密码",
                    message = "请先设置支付密码后再发送红包",
                    confirmText = "去设置",
                    cancelText = null,
                    onConfirm = {
                        showSetPayPasswordDialog = false
                        navigator.push(SetPayPasswordScreen(account = payPassAccount))
                    },
                    onDismiss = {},
                )
            }

            if (showTeenDialog) {
                TeenModeBlockDialog(onDismiss = { showTeenDialog = false }, featureName = "发红包")
            }
        }
    }
}
