/*
 * Renders a form for composing and sending a red packet in a group or one-to-one chat. Content()
 * keeps all form state, including type, amount text, packet count, greeting, exclusive recipient
 * and overlay flags, and derives the per-person amount, the total and whether sending is allowed.
 * Amount and count are typed on an in-app AmountKeypad rather than text fields, while the greeting
 * uses the system keyboard, and the two are kept from showing together. Pressing send validates
 * the input and hands it to doSend, whose callbacks open the payment-password sheet, the
 * set-password dialog or the success overlay. The stateless composables below only draw the form
 * and report taps back.
 */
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
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AmountCaret
import com.telravo.app.core.ui.registerImeTapRegion
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.github.rabehx.iconsax.outline.ArrowRight2
import kotlinx.coroutines.delay

/**
 * The screen's inputs are fixed for its lifetime, so the remember blocks in Content() need no
 * keys. onSendRedPacket is forwarded unchanged to doSend, with amounts in fen and the verified
 * payment password.
 */
class RedPacketScreen(
    private val chatType: ChatType = ChatType.GROUP,
    val peerGroupID: String = "",
    val peerUserID: String = "",
    val onSendRedPacket: ((redPacketType: Int, amountFen: Long, count: Int, greeting: String, exclusiveReceiverId: Long?, payPassword: String) -> Unit)? = null,
) : Screen {

    @Composable
    override fun Content() {
        // The navigator is used both to push the set-password screen and as an argument to doSend.
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()

        val isGroup = chatType == ChatType.GROUP

        // Group chats start on LUCKY and other chats on NORMAL. Only group chats show the tabs, so
        // a non-group chat keeps NORMAL for the whole session.
        var redPacketType by remember {
            mutableStateOf(if (isGroup) RedPacketType.LUCKY else RedPacketType.NORMAL)
        }
        var amountText by remember { mutableStateOf("") }
        // A count of 0 means "not entered". CountRow shows a placeholder for it, and canSend
        // rejects it whenever the count row is active.
        var count by remember { mutableIntStateOf(0) }
        var greeting by remember { mutableStateOf("") }
        var isSending by remember { mutableStateOf(false) }
        var showSuccess by remember { mutableStateOf(false) }
        var showPayPasswordSheet by remember { mutableStateOf(false) }
        // Holds the continuation that doSend passes through onShowPaySheet. It is invoked with the
        // verified password, and it is dropped without being called if the sheet is dismissed.
        var payPasswordCallback by remember { mutableStateOf<((String) -> Unit)?>(null) }
        // A null value hides the keypad. AMOUNT or COUNT selects which value the keypad edits and
        // which field shows a caret.
        var keypadTarget by remember { mutableStateOf<KeypadTarget?>(null) }
        // This is true while the greeting field has focus. It hides the custom keypad so it never
        // sits alongside the system keyboard.
        var keypadSuppressed by remember { mutableStateOf(false) }
        var showSetPayPasswordDialog by remember { mutableStateOf(false) }
        var showTeenDialog by remember { mutableStateOf(false) }
        // The account is read from cache once per composition entry. It is only used as the
        // argument when pushing SetPayPasswordScreen.
        val payPassAccount = remember { payPassAccountFromCache() }

        // A blank exclusiveUserId means no recipient has been picked yet. The name and face are
        // kept only for display in ExclusiveRow.
        var exclusiveUserId by remember { mutableStateOf("") }
        var exclusiveName by remember { mutableStateOf("") }
        var exclusiveFace by remember { mutableStateOf("") }

        var showMemberPicker by remember { mutableStateOf(false) }
        var members by remember { mutableStateOf<List<OpenIMGroupMembersInfo>>(emptyList()) }
        var membersLoading by remember { mutableStateOf(false) }
        // A value of 0 means the member count is unknown, and then no upper limit is applied to
        // count.
        var groupMemberCount by remember { mutableStateOf(0) }

        val isGroupValue = isGroup

        // This effect runs again if the chat kind or group ID changes, and it does nothing outside
        // groups or for a blank ID. groupMemberCount is zeroed before the member fetch and set
        // only after it succeeds, so a failure leaves the count cap switched off. It also leaves
        // the picker with an empty list.
        LaunchedEffect(isGroupValue, peerGroupID) {
            if (!isGroupValue || peerGroupID.isBlank()) return@LaunchedEffect
            membersLoading = true
            runCatching {
                val summary = groupsService.getGroupSummary(peerGroupID)
                groupMemberCount = 0
                members = groupsService.getAllGroupMemberList(
                    groupID = peerGroupID,
                    pageSize = if (summary.memberCount > 0) summary.memberCount else 200,
                )
                groupMemberCount = summary.memberCount
            }.onFailure {
                members = emptyList()
            }
            membersLoading = false
        }

        // When the user switches to a type other than EXCLUSIVE, the chosen recipient is cleared.
        // Returning to EXCLUSIVE therefore always requires picking again.
        LaunchedEffect(redPacketType) {
            if (redPacketType != RedPacketType.EXCLUSIVE) {
                exclusiveUserId = ""
                exclusiveName = ""
                exclusiveFace = ""
            }
        }

        // The limit is applied to a count typed before the member count arrived. For example, a
        // count of 50 in a group reported as 30 members becomes 30.
        LaunchedEffect(groupMemberCount) {
            if (groupMemberCount > 0 && count > groupMemberCount) {
                count = groupMemberCount
            }
        }

        val focusManager = LocalFocusManager.current

        // Opening the sheet removes focus from the greeting field. That closes the system
        // keyboard, and onFocusChange then lifts keypadSuppressed.
        LaunchedEffect(showPayPasswordSheet) {
            if (showPayPasswordSheet) focusManager.clearFocus()
        }

        LaunchedEffect(showMemberPicker) {
            if (showMemberPicker) focusManager.clearFocus()
        }

        // A blank or unparsable amount is treated as zero, so the derived values below and canSend
        // never see null.
        val amount = amountText.toDoubleOrNull() ?: 0.0
        val isExclusive = redPacketType == RedPacketType.EXCLUSIVE
        // The count field only matters for group packets other than EXCLUSIVE. Private and
        // exclusive packets ignore count.
        val countEnabled = isGroup && !isExclusive

        // For group NORMAL packets the entered amount is already per person. Otherwise it is split
        // across the count, so LUCKY 10.00 with count 4 gives 2.50. A count of 0 yields 0.0, which
        // avoids dividing by zero.
        val perPerson = when {
            isGroup && redPacketType == RedPacketType.NORMAL -> amount
            count > 0 -> amount / count
            else -> 0.0
        }
        // For group NORMAL packets the total is the amount multiplied by the count, so 2.00 × 5
        // gives 10.00, and a count of 0 gives 0. Every other type shows the entered amount as the
        // total.
        val totalAmount = when {
            isGroup && redPacketType == RedPacketType.NORMAL -> amount * count
            else -> amount
        }
        // These are the same three input checks that handleSend makes, plus a block while a send
        // is in progress. isSending is driven by doSend, which keeps the button and keypad confirm
        // from firing a second send.
        val canSend = amount > 0 &&
            !isSending &&
            (!countEnabled || count >= 1) &&
            (!isExclusive || exclusiveUserId.isNotBlank())

        // Both the send button and the keypad confirm call this function. The teen-mode block is
        // checked first and opens its own dialog, and the later toasts repeat canSend's conditions
        // in the same order.
        fun handleSend() {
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
            // The amount is converted once here. Group NORMAL packets then multiply it by the
            // count, and every other type sends it unchanged.
            val amountFen = redPacketYuanToFen(amount)

            // Normal group packets send the per-person amount to every recipient.
            fun sendTotalFen(sendCount: Int): Long =
                if (isGroup && redPacketType == RedPacketType.NORMAL) amountFen * sendCount else amountFen

            // The send runs in the screen's coroutine scope so doSend can suspend. Each callback
            // only flips local state: onSetPasswordDialog ignores false, so only doSend can open
            // that dialog and only its confirm button closes it.
            scope.launch {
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

        // A bottom inset above zero is taken to mean the system keyboard is on screen.
        val imeBottomPadding = WindowInsets.ime.asPaddingValues().calculateBottomPadding()
        val isImeVisible = imeBottomPadding > 0.dp
        // The custom keypad is shown only when a field is targeted and nothing else is competing
        // for that space. That excludes the system keyboard, the password sheet, the member picker
        // and the set-password dialog.
        val isKeypadVisible = keypadTarget != null &&
            !keypadSuppressed &&
            !isImeVisible &&
            !showPayPasswordSheet &&
            !showMemberPicker &&
            !showSetPayPasswordDialog
        val scrollState = rememberScrollState()

        // Whenever either keyboard appears, the form scrolls to its end so the lower fields and
        // the send button stay visible above it.
        LaunchedEffect(isImeVisible, isKeypadVisible) {
            if (isImeVisible || isKeypadVisible) {
                scrollState.animateScrollTo(scrollState.maxValue)
            }
        }

        // A tap on empty page space clears focus and drops the keypad target, which hides the
        // keypad.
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
                // weight(1f) gives the form all height not used by the header and keypad, so the
                // keypad sits below it rather than over it. imePadding is added only while the
                // system keyboard is up.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .then(if (isImeVisible) Modifier.imePadding() else Modifier)
                        .verticalScroll(scrollState)
                        .clearFocusOnTap(focusManager, onTap = { keypadTarget = null }),
                ) {
                    if (isGroup) {
                        // Any type change moves a count-targeted keypad to the amount field,
                        // because the count row disappears under EXCLUSIVE.
                        TypeTabs(
                            selected = redPacketType,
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
                    // A field shows its caret only when it is the keypad target and the greeting
                    // field is not suppressing the keypad.
                    FormCard(
                        isGroup = isGroup,
                        redPacketType = redPacketType,
                        amountText = amountText,
                        amountFocused = keypadTarget == KeypadTarget.AMOUNT && !keypadSuppressed,
                        onAmountClick = {
                            focusManager.clearFocus()
                            keypadTarget = KeypadTarget.AMOUNT
                        },
                        packetCount = count,
                        countFocused = keypadTarget == KeypadTarget.COUNT && !keypadSuppressed,
                        onCountClick = {
                            focusManager.clearFocus()
                            keypadTarget = KeypadTarget.COUNT
                        },
                        perAmountHint = if (amount > 0) {
                            "每人 ¥${formatRedPacketYuan(perPerson)}"
                        } else {
                            "每人 ¥0.00"
                        },
                        exclusiveReceiverId = exclusiveUserId,
                        exclusiveReceiverNickname = exclusiveName,
                        exclusiveReceiverFaceURL = exclusiveFace,
                        onExclusivePickClick = {
                            focusManager.clearFocus()
                            showMemberPicker = true
                        },
                    )
                    Spacer(Modifier.height(12.dp))
                    // Focusing the greeting suppresses the keypad and drops its target. Losing
                    // focus lifts the suppression, but the keypad stays hidden until a field is
                    // tapped again.
                    GreetingCard(
                        greeting = greeting,
                        onGreetingChange = { greeting = it },
                        onFocusChange = { suppressed ->
                            keypadSuppressed = suppressed
                            if (suppressed) keypadTarget = null
                        },
                    )
                    Spacer(Modifier.height(12.dp))
                    TotalPreview(total = totalAmount)
                    Spacer(Modifier.height(16.dp))
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The button is greyed out and ignores taps while canSend is false.
                        SendButton(enabled = canSend, onClick = ::handleSend)
                    }
                    Spacer(Modifier.height(24.dp))
                }
                // The keypad is composed only while it is visible. Because it is a sibling of the
                // scroll column and not a child, it takes real layout space.
                if (isKeypadVisible) {
                    // Swallows taps on the keypad area so they don't clear the keypad target.
                    Box(
                        modifier = Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {},
                        ),
                    ) {
                        // In count mode the keypad shows an empty string for 0 rather than "0",
                        // matching the placeholder in CountRow.
                        AmountKeypad(
                            value = when (keypadTarget) {
                                KeypadTarget.AMOUNT -> amountText
                                else -> if (count > 0) count.toString() else ""
                            },
                            onValueChange = { newValue ->
                                when (keypadTarget) {
                                    KeypadTarget.AMOUNT -> amountText = newValue
                                    else -> {
                                        // Non-digits are stripped and an empty result becomes 0. A
                                        // known member count caps the value, so typing 45 in a
                                        // 30-member group stores 30.
                                        val parsed = newValue.filter { it.isDigit() }.toIntOrNull() ?: 0
                                        count = if (parsed < 0) {
                                            0
                                        } else {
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
                            maxIntegerDigits = if (keypadTarget == KeypadTarget.AMOUNT) 6 else 4,
                            allowDot = keypadTarget == KeypadTarget.AMOUNT,
                        )
                    }
                }
            }

            // The overlay's own effect pops the screen after its animation. Dismissing it sets
            // showSuccess to false, which removes it from composition first.
            if (showSuccess) {
                SendSuccessOverlay(onDismiss = { showSuccess = false })
            }

            // The picker receives whatever the member-loading effect produced, which may be an
            // empty list after a failure. Selecting a member stores the three display fields and
            // closes the sheet.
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

            // On success the sheet is hidden before the stored callback runs, and the callback is
            // cleared afterwards so a later sheet cannot reuse it.
            if (showPayPasswordSheet) {
                PaymentPasswordSheet(
                    onDismiss = {
                        showPayPasswordSheet = false
                        payPasswordCallback = null
                    },
                    onVerified = { pwd ->
                        showPayPasswordSheet = false
                        payPasswordCallback?.invoke(pwd)
                        payPasswordCallback = null
                    },
                )
            }

            // The dialog has no cancel button and its onDismiss does nothing. The only way out is
            // confirming, which closes it and opens the set-password screen.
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
                TeenModeBlockDialog(onDismiss = { showTeenDialog = false }, action = "发红包")
            }
        }
    }
}

/**
 * These are colours shared by the composables below. The internal ones are also visible elsewhere
 * in the module.
 */
private val RedPacketRed = Color(0xFFFA3C3C)
internal val RedCardGradient =
    Brush.linearGradient(
        colors =
            listOf(
                Color(0xFFFF3D7F),
                Color(0xFFFF8FB5),
                Color(0xFFFFE3EE),
            ),
    )
private val TabIdleBg = Color(0xFFF2F3F5)
private val TabIdleText = Color(0xFF4B5563)
internal val PageBackground = Color(0xFFF5F6F8)
private val Hairline = Color(0xFFF0F1F3)
private val LabelTint = Color(0xFF9CA3AF)
internal val InkDark = Color(0xFF1F2937)
private val PlaceholderTint = Color(0xFFC7CBD1)

// ───────── 头部 ─────────

@Composable
internal fun RedPacketHeader() {
    // The back button pops through AppNavigator rather than the Voyager navigator held in
    // Content().
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(PageBackground)
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 10.dp),
    ) {
        IconButton(
            onClick = { AppNavigator.pop() },
            modifier = Modifier.align(Alignment.CenterStart).size(32.dp),
        ) {
            Icon(
                imageVector = Iconsax.Outline.ArrowLeft,
                contentDescription = "返回",
                tint = InkDark,
                modifier = Modifier.size(18.dp),
            )
        }
        Text(
            text = "发红包",
            color = InkDark,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.align(Alignment.Center),
        )
    }
}

// ───────── 类型切换 ─────────

@Composable
internal fun TypeTabs(
    selected: RedPacketType,
    onSelect: (RedPacketType) -> Unit,
) {
    // One equal-width tab is drawn for every RedPacketType entry. The selected tab takes its
    // type's accent colour and white text, and tapping a tab reports its type even if it is
    // already selected.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        RedPacketType.entries.forEach { type ->
            val isSelected = type == selected
            Box(
                modifier =
                    Modifier
                        .weight(1f)
                        .height(34.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isSelected) type.accent else TabIdleBg)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { onSelect(type) },
                        ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = type.label,
                    color = if (isSelected) Color.White else TabIdleText,
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

@Composable
private fun FieldLabel(text: String) {
    Text(
        text,
        color = LabelTint,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun FieldBox(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier =
            modifier
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White)
                .border(0.5.dp, Hairline, RoundedCornerShape(10.dp))
                .padding(contentPadding),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

// ───────── 主表单卡片 ─────────

@Composable
internal fun FormCard(
    isGroup: Boolean,
    redPacketType: RedPacketType,
    amountText: String,
    amountFocused: Boolean,
    onAmountClick: () -> Unit,
    packetCount: Int,
    countFocused: Boolean,
    onCountClick: () -> Unit,
    perAmountHint: String,
    exclusiveReceiverId: String,
    exclusiveReceiverNickname: String,
    exclusiveReceiverFaceURL: String,
    onExclusivePickClick: () -> Unit,
) {
    // The amount row is a clickable Text with a drawn caret, not an input field. Tapping it only
    // asks the parent to aim the keypad at the amount.
    SectionCard {
        // 金额字段
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (redPacketType == RedPacketType.LUCKY) {
                PinBadge()
                Spacer(Modifier.width(6.dp))
            }
            // Group LUCKY labels the amount as a total and group NORMAL as a single packet's
            // amount. Non-group and exclusive packets get a plain amount label.
            FieldLabel(
                when {
                    !isGroup -> "金额"
                    redPacketType == RedPacketType.LUCKY -> "总金额"
                    redPacketType == RedPacketType.NORMAL -> "单个金额"
                    else -> "金额"
                },
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onAmountClick,
                    ).padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "¥",
                color = RedPacketRed,
                fontSize = 28.sp,
                fontWeight = FontWeight.Light,
                modifier = Modifier.padding(end = 6.dp),
            )
            // An empty amount shows a grey 0.00 placeholder, so the row never collapses.
            if (amountText.isEmpty()) {
                Text(
                    "0.00",
                    color = PlaceholderTint,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Light,
                )
            } else {
                Text(
                    amountText,
                    color = RedPacketRed,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Light,
                )
            }
            AmountCaret(
                visible = amountFocused,
                height = 26.dp,
                color = RedPacketRed,
            )
        }
        // This note appears only for LUCKY packets, which are also the only ones that get the
        // PinBadge.
        if (redPacketType == RedPacketType.LUCKY) {
            Text(
                text = "领取金额随机分配",
                color = LabelTint,
                fontSize = 11.sp,
            )
        }

        if (isGroup) Spacer(Modifier.height(20.dp))

        // Group EXCLUSIVE packets show the recipient picker, other group types show the count row,
        // and non-group chats show neither.
        if (isGroup && redPacketType == RedPacketType.EXCLUSIVE) {
            ExclusiveRow(
                receiverId = exclusiveReceiverId,
                receiverNickname = exclusiveReceiverNickname,
                receiverFaceURL = exclusiveReceiverFaceURL,
                onClick = onExclusivePickClick,
            )
        } else if (isGroup) {
            CountRow(
                packetCount = packetCount,
                focused = countFocused,
                onClick = onCountClick,
                hint = if (redPacketType == RedPacketType.NORMAL) perAmountHint else null,
            )
        }
    }
}

@Composable
private fun PinBadge() {
    Box(
        modifier =
            Modifier
                .size(16.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(RedPacketRed),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "拼",
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun CountRow(
    packetCount: Int,
    focused: Boolean,
    onClick: () -> Unit,
    hint: String?,
) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FieldLabel("红包个数")
            Spacer(Modifier.weight(1f))
            FieldBox(
                modifier =
                    Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onClick,
                    ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            ) {
                if (packetCount > 0) {
                    Text(
                        text = packetCount.toString(),
                        color = InkDark,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    Text("请输入", color = PlaceholderTint, fontSize = 13.sp)
                }
                AmountCaret(
                    visible = focused,
                    height = 18.dp,
                    color = RedPacketRed,
                )
                Spacer(Modifier.width(4.dp))
                Text("个", color = LabelTint, fontSize = 13.sp)
            }
        }
        if (hint != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = hint,
                color = LabelTint,
                fontSize = 11.sp,
            )
        }
    }
}

@Composable
private fun ExclusiveRow(
    receiverId: String,
    receiverNickname: String,
    receiverFaceURL: String,
    onClick: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "专属对象",
            color = Color(0xFF6B7280),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.weight(1f))
        if (receiverId.isBlank()) {
            Text(
                text = "请选择",
                color = PlaceholderTint,
                fontSize = 13.sp,
            )
            Spacer(Modifier.width(4.dp))
        } else {
            if (receiverFaceURL.isNotBlank()) {
                AsyncImage(
                    model = receiverFaceURL,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(24.dp).clip(CircleShape),
                )
                Spacer(Modifier.width(6.dp))
            }
            Text(
                text = receiverNickname.ifBlank { "群成员" },
                color = InkDark,
                fontSize = 14.sp,
            )
            Spacer(Modifier.width(4.dp))
        }
        Icon(
            imageVector = Iconsax.Outline.ArrowRight2,
            contentDescription = null,
            tint = Color(0xFFB7BCC4),
            modifier = Modifier.size(14.dp),
        )
    }
}

// ───────── 留言卡片 ─────────

@Composable
internal fun GreetingCard(
    greeting: String,
    onGreetingChange: (String) -> Unit,
    onFocusChange: (Boolean) -> Unit,
) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FieldLabel("红包留言")
            Spacer(Modifier.weight(1f))
            // The counter measures greeting.length in UTF-16 characters, the same measure the
            // 25-character limit uses below.
            Text(
                text = "${greeting.length}/25",
                color = if (greeting.isEmpty()) PlaceholderTint else LabelTint,
                fontSize = 11.sp,
            )
        }
        Spacer(Modifier.height(10.dp))
        FieldBox {
            // An edit that would exceed 25 characters is dropped whole, not trimmed. For example,
            // pasting 30 characters into an empty field leaves it empty.
            BasicTextField(
                value = greeting,
                onValueChange = {
                    if (it.length <= 25) onGreetingChange(it)
                },
                singleLine = true,
                textStyle = TextStyle(color = InkDark, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                cursorBrush = SolidColor(RedPacketRed),
                modifier = Modifier.weight(1f).onFocusChanged { onFocusChange(it.isFocused) }.registerImeTapRegion(),
                decorationBox = { inner ->
                    if (greeting.isEmpty()) {
                        Text("恭喜发财，大吉大利", color = PlaceholderTint, fontSize = 14.sp)
                    }
                    inner()
                },
            )
        }
    }
}

// ───────── 合计展示 ─────────

@Composable
internal fun TotalPreview(total: Double) {
    // The total is formatted by formatRedPacketYuan, the same function used for the per-person
    // hint.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            text = "¥",
            color = RedPacketRed,
            fontSize = 18.sp,
            modifier = Modifier.padding(bottom = 3.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = formatRedPacketYuan(total),
            color = RedPacketRed,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// ───────── 发送按钮 ─────────

@Composable
internal fun SendButton(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // clickable(enabled = false) ignores taps, so the grey state is both visual and functional.
    Box(
        modifier =
            Modifier
                .width(160.dp)
                .height(44.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (enabled) RedPacketRed else Color(0xFFE5E7EB))
                .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "塞进红包",
            color = if (enabled) Color.White else LabelTint,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// ───────── 发送成功浮层 ─────────

@Composable
internal fun SendSuccessOverlay(onDismiss: () -> Unit) {
    // The visibility flag starts false so AnimatedVisibility has a change to animate in on the
    // first frame.
    val contentVisible =
        remember {
            androidx.compose.runtime
                .mutableStateOf(false)
        }
    // The effect runs once when the overlay enters composition. Because the 1500 ms delay starts
    // as the fade-in begins, the screen pops about 1800 ms after the overlay appears. A backdrop
    // tap that removes the overlay cancels this effect, and the pop then never happens.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // 入场动画 300ms
        contentVisible.value = true
        // 显示时长 1500ms
        delay(1500)
        // 退场动画 300ms
        contentVisible.value = false
        // 退场动画结束后自动退出
        delay(300)
        AppNavigator.pop()
    }
    // The dimmed backdrop covers the whole screen and consumes taps with no ripple, handing each
    // one to onDismiss.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
        contentAlignment = Alignment.Center,
    ) {
        AnimatedVisibility(
            visible = contentVisible.value,
            enter = fadeIn(animationSpec = tween(300)),
            exit = fadeOut(animationSpec = tween(300)),
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("塞进红包啦", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                Text(
                    "消息已经发出去啦",
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 12.sp,
                )
            }
        }
    }
}

// ───────── 卡片容器 ─────────

@Composable
private fun SectionCard(content: @Composable () -> Unit) {
    // The shadow is applied before the clip so it is drawn outside the rounded shape. The outer
    // padding sets the card's screen margin, and the inner padding spaces the content from the
    // border.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .shadow(
                    elevation = 1.dp,
                    shape = RoundedCornerShape(12.dp),
                    spotColor = Color(0x0A000000),
                ).clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .border(0.5.dp, Hairline, RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp, vertical = 16.dp),
    ) { Column { content() } }
}
