// Left out of the build: a second, ViewModel-based SetPayPasswordRoute built on names that exist nowhere; the page built is SetPayPasswordScreen in src/main.
package com.telravo.app.features.profile.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.util.LocalHapticTrigger
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Immutable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.registerImeTapRegion
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.arrowLeft
import io.github.rabehx.iconsax.outline.mobile
import io.github.rabehx.iconsax.outline.sms
import io.github.rabehx.iconsax.outline.tickCircle
import kotlinx.coroutines.delay

@Composable
fun SetPayPasswordRoute() {
    // The view model comes from rememberSetPayPasswordViewModel. Every value the screen shows is
    // read from its state, and every user action below goes to one of its methods, so this route
    // keeps no state of its own.
    val viewModel = rememberSetPayPasswordViewModel()
    // collectAsStateWithLifecycle turns the state flow into Compose state and collects only while
    // the lifecycle is at least STARTED. Each new state value recomposes the route, and the route
    // reads the fields below again.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The channel is read once into a local and passed to the screen, which uses it both to
    // highlight a tab and to choose which account the delivery hint describes.
    val selectedChannel = state.selectedChannel

    // Keyed on isDone, so this runs again only when the flag changes. The toast and pop fire once
    // when it turns true, not on every recomposition.
    LaunchedEffect(state.isDone) {
        // The effect also runs on first composition, when isDone may still be false, so the body
        // checks the flag again before it shows the toast or leaves the page.
        if (state.isDone) {
            AppToast.success("支付密码设置成功")
            AppNavigator.pop()
        }
    }

    // 已经有支付密码（修改场景）不在这页拦截；只在真正初次设置即要提交时拦截（见 SetPayPasswordCallbacks.onSubmit）
    SetPayPasswordScreen(
        account = state.account,
        selectedChannel = selectedChannel,
        newPassword = state.newPassword,
        confirmPassword = state.confirmPassword,
        smsCode = state.smsCode,
        smsCountdown = state.smsCountdown,
        isSending = state.isSendingCode,
        isSubmitting = state.isSubmitting,
        errorMessage = state.errorMessage,
        successMessage = state.successMessage,
        callbacks = SetPayPasswordCallbacks(
            onBack = AppNavigator::pop,
            onSelectChannel = viewModel::selectChannel,
            onSendCode = viewModel::sendCode,
            onNewPasswordChange = viewModel::onNewPasswordChange,
            onConfirmPasswordChange = viewModel::onConfirmPasswordChange,
            onSmsCodeChange = viewModel::onSmsCodeChange,
            // 初次设置前强制校验：手机号/邮箱没绑定就弹 Toast 阻止。修改密码（已有支付密码）直接走 VM 校验
            onSubmit = {
                when {
                    // This branch is checked first, so change mode submits even when no phone or
                    // email is bound. The bind-first warning only blocks first-time setup.
                    state.account.hasPayPassword -> viewModel.submit()
                    // When this warning shows, submit is not called, so no request leaves the
                    // screen.
                    !state.account.hasAnyChannel -> AppToast.warning("请先绑定手机或邮箱")
                    else -> viewModel.submit()
                }
            },
            onDismissError = viewModel::dismissError
        )
    )
}

/**
 * These callbacks are grouped so the screen takes one parameter. The annotation tells Compose that
 * the instance does not change once built.
 */
@Immutable private data class SetPayPasswordCallbacks(
    val onBack: () -> Unit,
    val onSelectChannel: (PayPassChannel) -> Unit,
    val onSendCode: () -> Unit,
    val onNewPasswordChange: (String) -> Unit,
    val onConfirmPasswordChange: (String) -> Unit,
    val onSmsCodeChange: (String) -> Unit,
    val onSubmit: () -> Unit,
    val onDismissError: () -> Unit
)

/**
 * The screen renders only the values it is given and reports every edit through callbacks. Typed
 * input therefore shows up only after the view model's state changes and the route recomposes with
 * the new strings.
 */
@Composable private fun SetPayPasswordScreen(
    account: PayPassAccount,
    selectedChannel: PayPassChannel,
    newPassword: String,
    confirmPassword: String,
    smsCode: String,
    smsCountdown: Int,
    isSending: Boolean,
    isSubmitting: Boolean,
    errorMessage: String?,
    successMessage: String?,
    callbacks: SetPayPasswordCallbacks
) {
    /**
     * This only changes the step-two label. The submit gating for this case lives in the route's
     * onSubmit.
     */
    val isChangeMode = account.hasPayPassword  // 已有支付密码 → 步骤标签改"设置新密码"

    /**
     * The Box stacks three layers in declaration order: the form column first, then the bottom bar
     * aligned to the bottom edge, then the error modal on top of both.
     */
    Box(modifier = Modifier.fillMaxSize().background(SettingsTheme.Page.sheetBg)) {
        // Only the inner column scrolls. TopBar sits outside it, so the bar stays fixed while the
        // two step sections move beneath it.
        Column(modifier = Modifier.fillMaxSize()) {
            TopBar()
            // The scroll state is remembered here, so the scroll position survives recomposition
            // while the user types into the fields.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                Spacer(modifier = Modifier.height(12.dp))
                // 步骤 ① 验证身份（手机/邮箱切换 + 验证码）
                StepHeader(step = 1, label = "验证身份")
                Spacer(modifier = Modifier.height(8.dp))
                // Step one receives the raw code and countdown from state. The code is reduced to
                // digits inside VerificationCard before onSmsCodeChange reaches the view model.
                VerificationCard(
                    account = account,
                    selectedChannel = selectedChannel,
                    smsCode = smsCode,
                    smsCountdown = smsCountdown,
                    isSending = isSending,
                    isSubmitting = isSubmitting,
                    onSelectChannel = callbacks.onSelectChannel,
                    onSmsCodeChange = callbacks.onSmsCodeChange,
                    onSendCode = callbacks.onSendCode
                )

                Spacer(modifier = Modifier.height(16.dp))

                // 步骤 ② 设置密码
                StepHeader(step = 2, label = if (isChangeMode) "设置新密码" else "设置密码")
                Spacer(modifier = Modifier.height(8.dp))
                // These password callbacks are passed straight through. This file applies no
                // filtering or length limit to them before they reach the view model.
                PasswordCard(
                    newPassword = newPassword,
                    confirmPassword = confirmPassword,
                    onNewPasswordChange = callbacks.onNewPasswordChange,
                    onConfirmPasswordChange = callbacks.onConfirmPasswordChange
                )

                // The spacer sits inside the let, so no gap is added when there is no success
                // message.
                successMessage?.let {
                    Spacer(modifier = Modifier.height(16.dp))
                    PaddedSection { SuccessBanner(it) }
                }
            }
        }

        // 底部按钮（始终显示）
        BottomBar(
            isSubmitting = isSubmitting,
            onSubmit = callbacks.onSubmit,
            modifier = Modifier.align(Alignment.BottomStart)
        )

        // This is declared last in the Box, so the modal draws above the form and the bottom bar.
        // It stays until onDismissError clears the message.
        errorMessage?.let {
            // The Error variant selects the modal's error styling. Dismissing it calls the view
            // model's dismissError, and the modal disappears only once errorMessage comes back
            // null.
            AppAlertModal(
                message = it,
                variant = AppAlertVariant.Error,
                onDismiss = callbacks.onDismissError
            )
        }
    }
}

/** 步骤卡片（验证身份 / 设置密码）— 圆形 badge + 文字 label + 蓝磨砂背景 */
@Composable private fun StepHeader(step: Int, label: String) {
    // The padding is applied in two steps. The outer 16 dp comes before clip and background, so it
    // insets the tinted strip from the screen edges. The inner 12 by 8 dp comes after them and
    // spaces the badge and label inside the tint. Swapping the order would stretch the tint to the
    // screen edges.
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(WalletBlue.copy(alpha = 0.08f))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The box is 22 dp and is clipped with an 11 dp corner radius, which is half its side, so
        // the badge comes out as a circle with the step number centred.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(WalletBlue),
            contentAlignment = Alignment.Center
        ) {
            // The number is drawn in white on the solid WalletBlue badge, while the label beside
            // it uses WalletBlue on an 8 percent tint of the same color.
            Text("$step", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        // This fully qualified name resolves to the same Spacer the file already imports. It only
        // adds an 8 dp gap between badge and label.
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        Text(label, color = WalletBlue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 验证身份卡片：手机/邮箱切换 + Tab 选中项下方文字说明账号（账号不在双标签里）+ 验证码 */
@Composable private fun VerificationCard(
    account: PayPassAccount,
    selectedChannel: PayPassChannel,
    smsCode: String,
    smsCountdown: Int,
    isSending: Boolean,
    isSubmitting: Boolean,
    onSelectChannel: (PayPassChannel) -> Unit,
    onSmsCodeChange: (String) -> Unit,
    onSendCode: () -> Unit
) {
    // AppCard gets only horizontal padding here. The 16 dp inner padding comes from the Column
    // inside, so the content spacing of this card is set in this file.
    AppCard(modifier = Modifier.padding(horizontal = 16.dp)) {
        // spacedBy(12.dp) puts the same 12 dp gap between the tabs, the hint and the code row, so
        // no spacers are needed between them.
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 验证方式 Tab（双 Tab）：仅标签文字+icon，不在标签里显示账号
            ChannelTabs(
                selected = selectedChannel,
                onSelect = onSelectChannel
            )
            // 当前选中通道下方显示该账号信息
            DeliveryHint(
                channel = selectedChannel,
                account = account
            )
            // The filter runs before the callback. For example, pasting "12a34 5678" becomes
            // "12345678" after the digit filter and "123456" after take(6), so the view model
            // never gets more than six digits from this field. A single non-digit keystroke yields
            // the previous string again, and the field keeps showing its old value.
            SmsCodeRow(
                code = smsCode,
                onCodeChange = {
                    val filtered = it.filter { ch -> ch.isDigit() }.take(6)
                    onSmsCodeChange(filtered)
                },
                countdown = smsCountdown,
                isSending = isSending,
                onSendCode = onSendCode,
                placeholder = "验证码"
            )
        }
    }
}

/** 手机/邮箱 双 Tab —— 等宽设计，每格 icon + 标签（标签不带账号，账号在下方单行说明） */
@Composable private fun ChannelTabs(
    selected: PayPassChannel,
    onSelect: (PayPassChannel) -> Unit
) {
    // The outer row draws a track in a fixed background color with 4 dp padding. The active tab's
    // white fill sits inside that inset, so the track shows around it as a frame.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFF7F8FA))
            .padding(4.dp)
    ) {
        // The list order fixes the tab order, phone first and email second. Each tab gets weight
        // 1f, so they split the width equally.
        listOf(
            PayPassChannel.SMS to Iconsax.Outline.mobile,
            PayPassChannel.EMAIL to Iconsax.Outline.sms
        ).forEach { (channel, icon) ->
            val active = channel == selected
            // All three styles come from one active flag, so only the tab equal to selected is
            // highlighted. If selected matched neither entry in the list, no tab would be
            // highlighted.
            val bg = if (active) Color.White else Color.Transparent
            val fg = if (active) WalletBlue else TextSecondary
            val fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium
            // Setting indication to null removes the ripple. The only feedback is the color swap
            // after the new selection returns through state. Tapping the tab that is already
            // active still calls onSelect with the same channel. The remembered interaction source
            // is tied to its place in the forEach, and that place stays fixed because the list
            // order never changes.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(bg)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { onSelect(channel) }
                    ),
                contentAlignment = Alignment.Center
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The content description is null because the text label next to the icon
                    // already names the tab, so accessibility services read only that text.
                    Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = fg)
                    androidx.compose.foundation.layout.Spacer(Modifier.width(5.dp))
                    // Every channel other than SMS gets the email label, which here covers only
                    // EMAIL, the one other entry in the list.
                    Text(
                        text = if (channel == PayPassChannel.SMS) "手机" else "邮箱",
                        color = fg,
                        fontSize = 13.sp,
                        fontWeight = fontWeight
                    )
                }
            }
        }
    }
}

/**
 * Both fields use the same PasswordField, and the new-password placeholder shows PASSWORD_LENGTH.
 * The card never compares the two values, so it has no check that they match.
 */
@Composable private fun PasswordCard(
    newPassword: String,
    confirmPassword: String,
    onNewPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit
) {
    AppCard(modifier = Modifier.padding(horizontal = 16.dp)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 新密码
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The label sits in its own column with an 8 dp gap to its field. The outer
                // spacedBy(16.dp) then separates the two label-and-field groups.
                Text("新密码", color = TextSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                // This caller passes an empty focusNext, so filling the new password does not move
                // focus to the confirm field.
                PasswordField(
                    digits = newPassword,
                    placeholder = "设置 ${PASSWORD_LENGTH} 位新密码",
                    onValueChange = onNewPasswordChange,
                    focusNext = {}
                )
            }
            // 确认密码
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("确认密码", color = TextSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                // The confirm field also gets an empty focusNext, so completing it does not move
                // focus anywhere either.
                PasswordField(
                    digits = confirmPassword,
                    placeholder = "请再次输入新密码",
                    onValueChange = onConfirmPasswordChange,
                    focusNext = {}
                )
            }
        }
    }
}

/**
 * The bar is aligned inside the parent Box, so it is drawn over the bottom of the form rather than
 * below it.
 */
@Composable private fun BottomBar(
    isSubmitting: Boolean,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier
) {
    // navigationBarsPadding comes after the white background. The white fill therefore reaches
    // under the system navigation bar, while the button is pushed up by that inset plus the 20 dp
    // vertical padding.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 20.dp)
    ) {
        // isLoading follows the view model's isSubmitting. Each tap goes to the route's onSubmit,
        // which either submits or shows the bind-first warning.
        AppButton(
            text = "确认",
            onClick = onSubmit,
            shape = ButtonShape.Rounded,
            width = ButtonWidth.Full,
            size = ButtonSize.Compact,
            isLoading = isSubmitting
        )
    }
}
