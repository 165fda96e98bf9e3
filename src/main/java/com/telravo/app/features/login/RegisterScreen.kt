/*
 * Builds the shared register and password-reset screen, whose layout depends on the
 * `RegisterPageMode` passed in. `RegisterScreen` reads every field, flag and error from
 * `RegisterScreenModel` as state and sends each edit, toggle and tap back to that model, so the
 * model holds all the state and the composables only draw it. Register mode adds a phone/email
 * toggle and an agreement row, while reset mode uses one shared account field. `AccountTypeToggle`
 * and `SendCodeAction` are public helpers, and `ErrorRed` colours the account error line.
 */
package com.telravo.app.features.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.AppTheme
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.lock
import io.github.rabehx.iconsax.outline.shield
import io.github.rabehx.iconsax.outline.sms
import io.github.rabehx.iconsax.outline.user
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * A Voyager `Screen` whose `mode` is fixed when it is built, so moving between register and reset
 * means pushing a new screen rather than changing this one.
 */
class RegisterScreen(
    private val mode: RegisterPageMode = RegisterPageMode.Register,
) : Screen {
    @Composable
    override fun Content() {
        // `rememberScreenModel` builds the model once for this screen and keeps it across
        // recompositions, so `mode` only reaches the model when it is first created.
        val model = rememberScreenModel { RegisterScreenModel(mode) }
        // Each `collectAsState` call below subscribes to one of the model's state flows, and any
        // new value recomposes the parts of `Content` that read it.
        val accountType by model.accountType.collectAsState()
        val phone by model.phoneNumber.collectAsState()
        val email by model.email.collectAsState()
        val verificationCode by model.verificationCode.collectAsState()
        val isCountingDown by model.isCountingDown.collectAsState()
        val countdownSeconds by model.countdownSeconds.collectAsState()
        val password by model.password.collectAsState()
        val passwordVisible by model.passwordVisible.collectAsState()
        val accountInputError by model.accountInputError.collectAsState()
        val isAgreementChecked by model.isAgreementChecked.collectAsState()
        val actionEnabled by model.actionEnabled.collectAsState()
        val isSubmitting by model.isSubmitting.collectAsState()

        // The brand lambda draws the top area, and the content lambda holds the form, the primary
        // button and, in register mode only, the agreement row.
        MaterialTheme {
            LoginV2Scaffold(
                brandHeightFraction = 0.23f,
                brand = {
                    val title = if (mode == RegisterPageMode.Register) "创建新账号" else "找回密码"
                    val subtitle = if (mode == RegisterPageMode.Register) {
                        "加入我们，开启你的美好相遇"
                    } else {
                        "通过手机号或邮箱验证码重置密码"
                    }
                    LoginV2BackButton(
                        onClick = { AppNavigator.pop() },
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .statusBarsPadding()
                            .padding(start = 8.dp, top = 6.dp),
                    )
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 22.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The title and subtitle above are chosen from `mode` alone, not from the
                        // account type.
                        LoginV2HeaderTitle(title)
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = subtitle,
                            color = AppTheme.LoginV2.helpText,
                            fontSize = 13.sp,
                        )
                    }
                },
                content = {
                    val isEmailMode = mode == RegisterPageMode.Register && accountType == RegisterAccountType.EMAIL
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The two branches list their fields in different orders: register asks
                        // for account, password, then code, and reset asks for account, code, then
                        // new password. In each branch only the last field uses `ImeAction.Done`,
                        // so the keyboard offers Next until the final input.
                        if (mode == RegisterPageMode.Register) {
                            // Tapping a toggle item only reports the choice to the model, and the
                            // field shown below changes once `accountType` is collected again.
                            AccountTypeToggle(type = accountType, onSelect = model::onAccountTypeChange)
                            // `isEmailMode` can only be true in register mode, so this picks the
                            // email field only when the toggle is on EMAIL and falls back to the
                            // phone field otherwise.
                            if (isEmailMode) {
                                LoginInputField(
                                    icon    = Iconsax.Outline.sms,
                                    value   = email,
                                    onValueChange = model::onEmailChange,
                                    placeholder    = "请输入您的邮箱地址",
                                    keyboardType = KeyboardType.Email,
                                    imeAction    = ImeAction.Next,
                                )
                            } else {
                                LoginInputField(
                                    icon    = Iconsax.Outline.user,
                                    value   = phone,
                                    onValueChange = model::onPhoneNumberChange,
                                    placeholder    = "请输入您的手机号",
                                    keyboardType = KeyboardType.Phone,
                                    imeAction    = ImeAction.Next,
                                )
                            }
                            // `accountInputError` is a delegated property, so Kotlin cannot
                            // smart-cast it after the null check, and `orEmpty()` turns it into a
                            // non-null `String` for `Text`.
                            if (accountInputError != null) {
                                Text(
                                    text = accountInputError.orEmpty(),
                                    modifier = Modifier.padding(start = 4.dp),
                                    color = ErrorRed,
                                    fontSize = 12.sp,
                                )
                            }
                            LoginInputField(
                                icon            = Iconsax.Outline.lock,
                                value           = password,
                                onValueChange         = model::onPasswordChange,
                                placeholder            = "请输入8-16位密码",
                                keyboardType    = KeyboardType.Password,
                                imeAction       = ImeAction.Next,
                                isPassword      = true,
                                passwordVisible = passwordVisible,
                                onPasswordToggle = model::togglePasswordVisible,
                            )
                            // The code field's placeholder follows `isEmailMode`, and its trailing
                            // slot holds the send-code action, whose tap goes to
                            // `model::sendCode`.
                            LoginInputField(
                                icon         = Iconsax.Outline.shield,
                                value        = verificationCode,
                                onValueChange      = model::onVerificationCodeChange,
                                placeholder         = if (!isEmailMode) "验证码" else "邮箱验证码",
                                keyboardType = KeyboardType.Number,
                                imeAction    = ImeAction.Done,
                                trailing     = {
                                    SendCodeAction(
                                        isCountingDown = isCountingDown,
                                        countdownSeconds = countdownSeconds,
                                        onSendCode = model::sendCode,
                                    )
                                },
                            )
                        } else {
                            // Reset mode shows phone and email in one field: its value is `email`
                            // when the account type is EMAIL and `phone` otherwise, and every edit
                            // goes to `onForgotAccountChange`. It uses the email keyboard for
                            // either kind of account.
                            LoginInputField(
                                icon = Iconsax.Outline.sms,
                                value = if (accountType == RegisterAccountType.EMAIL) email else phone,
                                onValueChange = model::onForgotAccountChange,
                                placeholder = "请输入绑定的手机号或邮箱",
                                keyboardType = KeyboardType.Email,
                                imeAction = ImeAction.Next,
                            )
                            // This error line sits under the account field, as in register mode,
                            // and needs `orEmpty()` for the same smart-cast reason.
                            if (accountInputError != null) {
                                Text(
                                    text = accountInputError.orEmpty(),
                                    modifier = Modifier.padding(start = 4.dp),
                                    color = ErrorRed,
                                    fontSize = 12.sp,
                                )
                            }
                            // Unlike the register branch, the code field here uses
                            // `ImeAction.Next`, because the new-password field still follows it.
                            LoginInputField(
                                icon = Iconsax.Outline.shield,
                                value = verificationCode,
                                onValueChange = model::onVerificationCodeChange,
                                placeholder = if (accountType == RegisterAccountType.EMAIL) "邮箱验证码" else "验证码",
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Next,
                                trailing = {
                                    SendCodeAction(
                                        isCountingDown = isCountingDown,
                                        countdownSeconds = countdownSeconds,
                                        onSendCode = model::sendCode,
                                    )
                                },
                            )
                            // This field is last in reset mode, so it takes `ImeAction.Done`. It
                            // shares `password` and `passwordVisible` with the register branch.
                            LoginInputField(
                                icon = Iconsax.Outline.lock,
                                value = password,
                                onValueChange = model::onPasswordChange,
                                placeholder = "请输入8-16位新密码",
                                keyboardType = KeyboardType.Password,
                                imeAction = ImeAction.Done,
                                isPassword = true,
                                passwordVisible = passwordVisible,
                                onPasswordToggle = model::togglePasswordVisible,
                            )
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                    val buttonText = if (mode == RegisterPageMode.Register) "立即注册" else "重置密码"
                    LoginV2PrimaryButton(
                        text = buttonText,
                        enabled = actionEnabled,
                        modifier = Modifier.padding(horizontal = 24.dp),
                        isLoading = isSubmitting,
                        onClick = { model.onAction() },
                    )
                    if (mode == RegisterPageMode.Register) {
                        // The agreement row appears only in register mode, so `isAgreementChecked`
                        // is collected but never drawn while resetting a password.
                        Spacer(Modifier.height(22.dp))
                        AgreementRow(checked = isAgreementChecked, onToggle = model::toggleAgreement)
                    }
                    Spacer(Modifier.height(24.dp))
                },
            )
        }
    }
}

/**
 * Used only for the account error text on this screen, but it is a public top-level value, so
 * other files in the package can use it too.
 */
val ErrorRed = Color(0xFFC2334D)

/**
 * Draws a pill-shaped two-option selector. Each item calls `onSelect` with its own fixed type,
 * even when that type is already selected, so any check for a repeated choice belongs to the
 * caller.
 */
@Composable
fun AccountTypeToggle(
    type: RegisterAccountType,
    onSelect: (RegisterAccountType) -> Unit
) {
    // The row is 46dp tall with 4dp inner padding, which leaves 38dp for the items. `clip` comes
    // before `background` so the fill follows the rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(AppTheme.LoginV2.inputBackground)
            .padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Both items use `weight(1f)`, so they split the width left after the 4dp spacer evenly.
        AccountTypeItem(
            text = "手机号注册",
            isSelected = type == RegisterAccountType.PHONE,
            modifier = Modifier.weight(1f),
            onClick = { onSelect(RegisterAccountType.PHONE) }
        )
        // The gap keeps the selected item's fill from touching its neighbour.
        Spacer(modifier = Modifier.width(4.dp))
        AccountTypeItem(
            text = "邮箱注册",
            isSelected = type == RegisterAccountType.EMAIL,
            modifier = Modifier.weight(1f),
            onClick = { onSelect(RegisterAccountType.EMAIL) }
        )
    }
}

/**
 * One option of the toggle: a selected item gets the button background with bold button-coloured
 * text, and an unselected one is transparent with medium-weight link-coloured text.
 */
@Composable
private fun AccountTypeItem(
    text: String,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // `fillMaxSize` fills the weighted slot the row gives it. `clip` comes before `background` and
    // `clickable` so both the fill and the press ripple stay inside the rounded corners.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(14.dp))
            .background(if (isSelected) AppTheme.LoginV2.buttonBackground else Color.Transparent)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (isSelected) AppTheme.LoginV2.buttonText else AppTheme.LoginV2.quickLink,
            fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
        )
    }
}

/**
 * Trailing action for a code field. While `isCountingDown` is true it shows the remaining seconds
 * and ignores taps, and when it is false it shows a send label and calls `onSendCode`.
 */
@Composable
fun SendCodeAction(
    isCountingDown: Boolean,
    countdownSeconds: Int,
    onSendCode: () -> Unit
) {
    // `sizeIn` gives a minimum 44dp by 44dp box, and `clickable(enabled = !isCountingDown)` turns
    // off taps during the countdown without changing the layout.
    Box(
        modifier = Modifier
            .sizeIn(minWidth = 44.dp, minHeight = 44.dp)
            .padding(horizontal = 14.dp)
            .clickable(enabled = !isCountingDown, onClick = { onSendCode() }),
        contentAlignment = Alignment.Center
    ) {
        // With a countdown of 45 the text reads "45s" in the placeholder colour. When the
        // countdown ends it goes back to the send label in the link colour.
        Text(
            text = if (isCountingDown) "${countdownSeconds}s" else "获取验证码",
            color = if (isCountingDown) AppTheme.LoginV2.inputPlaceholder else AppTheme.LoginV2.agreementLink,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
