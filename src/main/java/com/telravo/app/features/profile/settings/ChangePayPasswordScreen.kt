/*
 * Lets the user change a six-digit payment password using three masked digit fields: old password,
 * new password and confirmation. Each field is a PasswordField that draws dots over a hidden
 * BasicTextField. The screen's remembered state receives the filtered digits through each field's
 * onValueChange callback. Pressing the confirm button runs local checks in a fixed order and, on
 * some failures, calls triggerShake with the Animatable that offsets the new-password box.
 * Otherwise it hashes both passwords with ApiSigning.md5 and calls MineApi.changePayPass in a
 * coroutine, showing a banner and popping the screen on success or the exception message on
 * failure.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import com.telravo.app.api.MineApi
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.network.ApiSigning
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.LocalHapticTrigger
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import com.telravo.app.core.ui.registerImeTapRegion
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.TickCircle
import kotlinx.coroutines.delay

/**
 * 修改支付密码页面。
 * 包含旧密码、新密码、确认密码三个输入框。
 * 新密码不能与旧密码相同，两次新密码必须一致。
 * 支付密码为 6 位纯数字。
 */
class ChangePayPasswordScreen : Screen {

    /**
     * Screen state lives in remember holders scoped to this composition: the three digit strings,
     * a submitting flag and two message slots. Every edit or request result writes to them, and
     * the UI redraws from them.
     */
    @Composable
    override fun Content() {
        // This scope is tied to the composable. The click handler uses it to start both the submit
        // request and the shake animation, since the handler itself cannot suspend.
        val scope = rememberCoroutineScope()
        val haptic = LocalHapticTrigger.current
        val focusManager = LocalFocusManager.current

        // Each of the three strings holds only digits, from 0 to PASSWORD_LENGTH of them. The
        // onValueChange lambdas below enforce this; nothing else writes these values except the
        // mismatch branch, which empties the confirmation.
        var oldPassword by remember { mutableStateOf("") }
        var newPassword by remember { mutableStateOf("") }
        var confirmPassword by remember { mutableStateOf("") }
        // True from the moment validation passes until the request's finally block runs. While
        // true, it disables the button through canSubmit and replaces the label with a spinner.
        var isSubmitting by remember { mutableStateOf(false) }
        // Null hides the error line. Validation or a failed request sets it. Any accepted
        // keystroke in any of the three fields resets it to null, and so does the start of a
        // request.
        var errorMsg by remember { mutableStateOf<String?>(null) }
        // Once it is set after a successful change, nothing in this screen clears it, so the
        // banner stays until the screen is popped.
        var successMsg by remember { mutableStateOf<String?>(null) }
        // Horizontal offset in pixels, applied only to the box around the new-password field, so
        // the other two fields never move when triggerShake is given this Animatable.
        val shakeOffset = remember { Animatable(0f) }
        // A dedicated interaction source lets the confirm button be clickable with indication =
        // null, so pressing it shows no ripple.
        val confirmInteraction = remember { MutableInteractionSource() }

        // Recomputed on every recomposition. The button is enabled only when all three fields hold
        // exactly PASSWORD_LENGTH digits and no request is running. For example, old 123456, new
        // 654321 and confirm 65432 give false, so the button stays grey and its click is disabled.
        val canSubmit = oldPassword.length == PASSWORD_LENGTH && newPassword.length == PASSWORD_LENGTH
                && confirmPassword.length == PASSWORD_LENGTH && !isSubmitting

        // The focus manager passed to clearFocusOnTap here is the same one the confirm button
        // clears before it validates.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
                .clearFocusOnTap(focusManager),
            contentAlignment = Alignment.TopStart,
        ) {
            // The whole page, top bar included, scrolls as one column, so the top bar moves with
            // the content and is not pinned.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TopBar()

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .padding(top = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "请输入旧密码以验证身份，然后设置新密码",
                        color = TextTertiary,
                        fontSize = 14.sp,
                    )

                    Spacer(modifier = Modifier.height(28.dp))

                    // When shown, the success banner sits above the fields and pushes them down by
                    // its own height plus a 16 dp spacer.
                    successMsg?.let {
                        SuccessBanner(it)
                        Spacer(modifier = Modifier.height(16.dp))
                    }

                    // ── 旧密码 ──
                    Text(
                        text = "旧支付密码",
                        modifier = Modifier.align(Alignment.Start),
                        color = TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    // Only this old-password field sets autoFocus, so it is the field focused when
                    // the screen first composes.
                    PasswordField(
                        digits = oldPassword,
                        placeholder = "请输入旧支付密码",
                        onValueChange = { v ->
                            if (v.length <= PASSWORD_LENGTH) {
                                // The length check runs on the raw edit before filtering. An edit
                                // longer than PASSWORD_LENGTH is dropped whole and the old value
                                // stays; a shorter one is kept with non-digits removed. For
                                // example, pasting "12-34" stores "1234", a seventh keystroke on
                                // "123456" is ignored, and "1a2b3c4" (7 chars) is ignored even
                                // though it holds only 4 digits.
                                oldPassword = v.filter { it.isDigit() }
                                errorMsg = null
                            }
                        },
                        focusNext = {},
                        autoFocus = true,
                    )

                    Spacer(modifier = Modifier.height(20.dp))

                    // ── 新密码 ──
                    Text(
                        text = "新支付密码",
                        modifier = Modifier.align(Alignment.Start),
                        color = TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    // The lambda form of offset reads shakeOffset during placement and rounds it
                    // to whole pixels, moving only this box sideways; the y offset is always 0.
                    Box(
                        modifier = Modifier.offset { IntOffset(shakeOffset.value.roundToInt(), 0) },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        PasswordField(
                            digits = newPassword,
                            placeholder = "请输入6位新密码",
                            onValueChange = { v ->
                                if (v.length <= PASSWORD_LENGTH) {
                                    // Same rule as the old-password field: the length is checked
                                    // on the raw value, then only digits are kept, then the error
                                    // line is cleared.
                                    newPassword = v.filter { it.isDigit() }
                                    errorMsg = null
                                }
                            },
                            focusNext = {},
                        )
                    }

                    Spacer(modifier = Modifier.height(20.dp))

                    // ── 确认新密码 ──
                    Text(
                        text = "确认新密码",
                        modifier = Modifier.align(Alignment.Start),
                        color = TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    PasswordField(
                        digits = confirmPassword,
                        placeholder = "请再次输入新密码",
                        onValueChange = { v ->
                            if (v.length <= PASSWORD_LENGTH) {
                                // Clearing the error here also hides the mismatch message as soon
                                // as the user starts retyping the confirmation that validation
                                // emptied.
                                confirmPassword = v.filter { it.isDigit() }
                                errorMsg = null
                            }
                        },
                        focusNext = {},
                    )

                    // The error text sits under the confirmation field, centred, with its own 16
                    // dp gap, so the layout grows only while a message exists.
                    errorMsg?.let { msg ->
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = msg,
                            color = ErrorRed,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                    }

                    Spacer(modifier = Modifier.height(32.dp))

                    // ── 确认修改按钮 ──
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .clip(RoundedCornerShape(24.dp))
                            .background(
                                if (canSubmit) WalletBlueGradient
                                else Brush.verticalGradient(
                                    listOf(
                                        androidx.compose.ui.graphics.Color(0xFFD1D5DB),
                                        androidx.compose.ui.graphics.Color(0xFFD1D5DB),
                                    )
                                )
                            )
                            .clickable(
                                interactionSource = confirmInteraction,
                                indication = null,
                                enabled = canSubmit,
                                onClick = {
                                    if (isSubmitting) return@clickable
                                    haptic()
                                    focusManager.clearFocus()

                                    if (oldPassword.length != PASSWORD_LENGTH) {
                                        // The checks run in this order and stop at the first
                                        // failure: old length, new length, new equal to old, then
                                        // new differing from confirmation. For example, old 111111
                                        // and new 111111 stop at the third check with a shake,
                                        // even if the confirmation differs.
                                        errorMsg = "请输入正确的旧支付密码"
                                        return@clickable
                                    }
                                    if (newPassword.length != PASSWORD_LENGTH) {
                                        errorMsg = "请输入6位新支付密码"
                                        return@clickable
                                    }
                                    if (newPassword == oldPassword) {
                                        // The shake is launched in its own coroutine, so the error
                                        // message is set without waiting for the animation to
                                        // finish.
                                        scope.launch { triggerShake(shakeOffset) }
                                        errorMsg = "新密码不能与旧密码相同"
                                        return@clickable
                                    }
                                    if (newPassword != confirmPassword) {
                                        scope.launch { triggerShake(shakeOffset) }
                                        errorMsg = "两次输入的新密码不一致"
                                        // Only the confirmation is emptied on a mismatch, and the
                                        // new password is kept. This also makes canSubmit false
                                        // until six digits are typed again.
                                        confirmPassword = ""
                                        return@clickable
                                    }

                                    isSubmitting = true
                                    errorMsg = null

                                    scope.launch {
                                        // This starts after isSubmitting is set, so the button
                                        // stays disabled and shows the spinner for the whole
                                        // request, including the 800 ms wait after success.
                                        try {
                                            // Both strings pass through ApiSigning.md5, and only
                                            // those results are handed to MineApi.changePayPass;
                                            // this code never sends the raw digits.
                                            val oldPass = ApiSigning.md5(oldPassword)
                                            val newPass = ApiSigning.md5(newPassword)
                                            MineApi.changePayPass(oldPass, newPass)
                                            // On success the screen shows the banner, fires a
                                            // second haptic, keeps the banner on screen for 800
                                            // ms, then calls AppNavigator.pop. An exception from
                                            // hashing or from the API call skips all of this.
                                            successMsg = "支付密码修改成功"
                                            haptic()
                                            kotlinx.coroutines.delay(800)
                                            AppNavigator.pop()
                                        } catch (e: Exception) {
                                            // Every Exception lands here: the message is logged
                                            // and then shown after the failure prefix, and a null
                                            // message prints as "null" in both. Unlike the
                                            // validation branches, triggerShake is awaited here,
                                            // so the error text appears only after it returns.
                                            AppLogger.e("ChangePayPass", "修改支付密码异常: ${e.message}")
                                            triggerShake(shakeOffset)
                                            errorMsg = "修改失败: ${e.message}"
                                        } finally {
                                            // Runs on success, failure and cancellation,
                                            // re-enabling the button. On success it runs after pop
                                            // has already been requested.
                                            isSubmitting = false
                                        }
                                    }
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The button content follows isSubmitting: a white spinner during the
                        // request, otherwise the label. The label colour, like the button
                        // background, follows canSubmit.
                        if (isSubmitting) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = Color.White,
                                strokeWidth = 2.5f.dp
                            )
                        } else {
                            Text(
                                text = "确认修改",
                                color = if (canSubmit) Color.White else androidx.compose.ui.graphics.Color(0xFF9CA3AF),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(40.dp))
                }
            }
        }
    }
}

/**
 * Background brush of the enabled confirm button. The disabled state instead uses a vertical
 * gradient built from one grey twice, which draws flat.
 */
private val WalletBlueGradient = Brush.verticalGradient(
    colors = listOf(Color(0xFF4A8FEF), Color(0xFF8DBEFA)),
)

/**
 * Colour of the error line shown under the three fields.
 */
private val ErrorRed = Color(0xFFEF4444)

/**
 * Used at full strength for the banner icon and text, and at 8% alpha for the banner background.
 */
private val SuccessGreen = Color(0xFF22C55E)

private val DotEmpty = Color(0xFFE5E7EB)

/**
 * Filled dots use the same WalletBlue as the focused border in PasswordField.
 */
private val DotFilled = WalletBlue

private val TextPrimary = Color(0xFF1F2937)

/**
 * Used for the page's hint line and for field placeholders. The disabled button label writes out
 * the same colour value as a literal.
 */
private val TextTertiary = Color(0xFF9CA3AF)

/**
 * Sets both the number of dots drawn and the length at which focus moves to the next field.
 */
private const val PASSWORD_LENGTH = 6

/**
 * Header row on a white background below the status-bar inset. Its back button calls
 * AppNavigator.pop, the same call the success path makes.
 */
@Composable
private fun TopBar() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .background(Color.White)
            .padding(horizontal = 4.dp, vertical = 4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow is a text glyph inside a 40 dp IconButton.
            IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) {
                Text(
                    text = "←",
                    color = SettingsTheme.Text.title,
                    fontSize = 20.sp,
                )
            }
            Text(
                text = "修改支付密码",
                color = SettingsTheme.Text.title,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Draws one masked password box and its hidden input. The caller owns the value: digits comes in
 * and edits go out through onValueChange. This function only forwards raw text, so filtering and
 * the length limit are the caller's job. focusNext fires when the raw edit is exactly
 * PASSWORD_LENGTH characters long, before the caller has filtered it.
 */
@Composable
private fun PasswordField(
    digits: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    focusNext: () -> Unit,
    autoFocus: Boolean = false,
) {
    // Set only by the hidden text field's focus callback, so the box styling follows the real
    // input focus.
    var isFocused by remember { mutableStateOf(false) }
    // Shared by the tap handler on the visible box and by the autoFocus effect. Both route focus
    // to the hidden BasicTextField this requester is attached to.
    val focusRequester = remember { FocusRequester() }
    // When focused, the box gets a 2 dp WalletBlue border and a tinted background; otherwise it
    // has a 1 dp light border on white.
    val borderColor = if (isFocused) WalletBlue else Color(0xFFE5E7EB)
    val backgroundColor = if (isFocused) Color(0xFFF0F5FF) else Color.White

    val interactionSource = remember { MutableInteractionSource() }
    // The visible box holds no input itself. A tap is forwarded to the hidden field's focus
    // requester, and indication is null so no ripple appears.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(
                width = if (isFocused) 2.dp else 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(12.dp),
            )
            .background(backgroundColor, RoundedCornerShape(12.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { focusRequester.requestFocus() },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The placeholder shows only while nothing is typed. After that, six dots appear, and the
        // first digits.length of them are filled.
        if (digits.isEmpty()) {
            Text(
                text = placeholder,
                color = TextTertiary,
                fontSize = 14.sp,
            )
        } else {
            // For example, with digits = "123", dots 0 to 2 are filled and dots 3 to 5 are empty,
            // spaced 12 dp apart.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Always draws PASSWORD_LENGTH dots. Characters past that count add no dots, so
                // every dot is filled.
                repeat(PASSWORD_LENGTH) { idx ->
                    val filled = idx < digits.length
                    Box(
                        modifier = Modifier
                            .size(12.dp)
                            .clip(CircleShape)
                            .background(if (filled) DotFilled else DotEmpty),
                    )
                }
            }
        }
    }

    // Invisible input that receives the keystrokes; the dots above render its value.
    BasicTextField(
        value = digits,
        onValueChange = { raw ->
            onValueChange(raw)
            if (raw.length == PASSWORD_LENGTH) focusNext()
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .focusRequester(focusRequester)
            .onFocusChanged { isFocused = it.isFocused }
            .registerImeTapRegion(),
        textStyle = TextStyle(color = Color.Transparent),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
        ),
        singleLine = true,
        cursorBrush = SolidColor(Color.Transparent),
        decorationBox = { innerTextField -> innerTextField() },
    )

    // Keyed on Unit, so the field marked autoFocus (the old password) requests focus once when it
    // enters composition, not on every recomposition.
    LaunchedEffect(Unit) { if (autoFocus) focusRequester.requestFocus() }
}

/**
 * Green confirmation row with a tick icon. The icon has a null content description, so only the
 * message text is announced.
 */
@Composable
private fun SuccessBanner(message: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(SuccessGreen.copy(alpha = 0.08f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Iconsax.Outline.TickCircle,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SuccessGreen,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = message,
            color = SuccessGreen,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
