/*
 * Shows a bottom-sheet modal where the user types a six-digit payment password on an in-sheet
 * keypad, checks it with the server and hands the MD5 of the password to the caller. Key presses
 * from NumPad go through onKeyPress into the digits state. A LaunchedEffect keyed on digits runs
 * once six digits are present: it hashes them, calls MineApi.verifyPayPass, and then either calls
 * onVerified or shakes the cells, shows an error and clears the input. isVisible drives both the
 * backdrop fade and the sheet slide, and the backdrop, close button and forgot-password paths all
 * close through dismissWithAnimation, so onDismiss fires only after the 300 ms exit animation.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.MineApi
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.network.ApiSigning
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.LocalHapticTrigger
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Add
import io.github.rabehx.iconsax.outline.Lock
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sets the number of cells drawn, the cap on typed digits, and the length at which verification
 * starts automatically.
 */
private const val PASSWORD_LENGTH = 6
private val WalletBlueGradient = Brush.verticalGradient(
    colors = listOf(Color(0xFF4A8FEF), Color(0xFF8DBEFA))
)
private val ErrorRed = Color(0xFFEF4444)
private val TextPrimary = Color(0xFF1F2937)
private val PwdCellEmpty  = Color(0xFFF2F3F5)
private val PwdCellFilled = Color(0xFF1A1A1A)
private val PadBg   = Color(0xFFF7F8FA)
private val PadLine = Color(0xFFEDEEF0)

/**
 * Keypad layout as four rows of three keys. The blank bottom-left key has an empty label, so
 * NumPad draws no text and attaches no click handler there. The delete key sends "delete" rather
 * than its symbol, and its third argument marks it as an action key, which is drawn smaller.
 */
private val numKeys = listOf(
    listOf(NumKey("1","1"), NumKey("2","2"), NumKey("3","3")),
    listOf(NumKey("4","4"), NumKey("5","5"), NumKey("6","6")),
    listOf(NumKey("7","7"), NumKey("8","8"), NumKey("9","9")),
    listOf(NumKey("","" ), NumKey("0","0"), NumKey("⌫","delete", true))
)

private val PWD_CELL_SIZE = 42.dp
private val PWD_CELL_GAP = 10.dp
private val PAD_ROW_HEIGHT = 52.dp

@Composable
fun PaymentPasswordSheet(
    onDismiss: () -> Unit,
    onVerified: (paySecondMd5: String) -> Unit,
    header: (@Composable ColumnScope.() -> Unit)? = null
) {
    // Starts false and is flipped to true after the first composition, so both AnimatedVisibility
    // blocks play their enter animations instead of appearing already shown.
    var isVisible by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    var digits by remember { mutableStateOf("") }
    // Guards against starting a second verification while one is in flight; it also disables the
    // keypad and shows the spinner.
    var isVerifying by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // 缓存 account
    val account = remember { payPassAccountFromCache() }
    // Horizontal offset in pixels applied to the password cells; it rests at 0 and is driven only
    // by triggerShake.
    val shakeOffset = remember { Animatable(0f) }
    val haptic = LocalHapticTrigger.current

    // 挂载后触发入场动画
    LaunchedEffect(Unit) { isVisible = true }

    // Hides the sheet first so the 300 ms fade and slide exits can run, then calls onDismiss after
    // a matching 300 ms delay. The delay must stay in step with the tween durations below, or the
    // caller would remove the sheet mid-animation.
    val dismissWithAnimation: () -> Unit = remember(scope, onDismiss) {
        {
            isVisible = false
            scope.launch {
                delay(300)
                onDismiss()
            }
        }
    }

    // 输满 6 位自动验证
    LaunchedEffect(digits) {
        // The effect restarts on every change to digits but only acts at exactly six. The
        // isVerifying check stops a second request while the first is running.
        if (digits.length == PASSWORD_LENGTH && !isVerifying) {
            isVerifying = true
            errorMessage = null
            try {
                // The server receives only the MD5 of the digits, and the same hash is passed to
                // onVerified, so callers never see the plain password.
                val md5 = ApiSigning.md5(digits)
                val ok = MineApi.verifyPayPass(md5)
                // On success the haptic fires and the 200 ms pause lets it be felt before
                // onVerified runs. The sheet does not close itself here, so closing it is left to
                // the caller.
                if (ok) {
                    haptic()
                    delay(200)
                    onVerified(md5)
                } else {
                    // A rejected password shakes the cells, shows the error and clears the digits
                    // so the user can type all six again from the start.
                    triggerShake(shakeOffset)
                    errorMessage = "支付密码错误，请重新输入"
                    digits = ""
                }
            } catch (e: Exception) {
                // Any exception from hashing or from the request is logged and treated like a
                // wrong password, except that the message asks the user to retry later.
                AppLogger.e("PaymentPassword", "verifyPayPass 异常: ${e.message}")
                triggerShake(shakeOffset)
                errorMessage = "验证失败，请稍后重试"
                digits = ""
            } finally {
                // Runs on success, rejection and exception alike, so the keypad is always
                // re-enabled once a request ends.
                isVerifying = false
            }
        }
    }

    // Delete removes the last digit and does nothing on empty input. Any other key appends only
    // while fewer than six digits exist. For example, "12345" plus "6" gives "123456", which
    // starts verification; further keys are ignored until the input is cleared.
    val onKeyPress: (String) -> Unit = remember(haptic) {
        { key ->
            haptic()
            when (key) {
                "delete" -> if (digits.isNotEmpty()) digits = digits.dropLast(1)
                else -> if (digits.length < PASSWORD_LENGTH) digits += key
            }
            // Clears the error on every key press, even one that changes nothing, so the error
            // disappears as soon as the user starts typing again.
            errorMessage = null
        }
    }

    // ── Modal 层 ──────────────────────────────────────────────
    Box(modifier = Modifier.fillMaxSize()) {

        // 半透明遮罩
        AnimatedVisibility(
            visible = isVisible,
            enter = fadeIn(tween(300)),
            exit  = fadeOut(tween(300))
        ) {
            // The dimmed backdrop covers the whole screen, and tapping it closes the sheet with
            // animation. Setting indication to null suppresses the ripple.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.4f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = dismissWithAnimation
                    )
            )
        }

        // 底部内容区
        AnimatedVisibility(
            visible = isVisible,
            enter = slideInVertically(tween(300)) { it },
            exit  = slideOutVertically(tween(300)) { it },
            modifier = Modifier.align(Alignment.BottomCenter)
        ) {
            // The empty click handler consumes taps on the sheet, so they are handled here rather
            // than reaching the backdrop beneath and closing the sheet.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                    .background(Color.White)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}
                    ),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(12.dp))

                // 顶部拖动条
                Box(
                    Modifier
                        .width(36.dp).height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color(0xFFE0E0E0))
                )

                // With a caller-supplied header, the sheet shows a close button plus that header.
                // Without one, it shows the built-in lock icon and title. The two branches use
                // different spacing above the password cells.
                if (header != null) {
                    Spacer(Modifier.height(2.dp))
                    // 关闭按钮
                    Row(Modifier.fillMaxWidth()) {
                        // The 44 dp box gives a larger touch target than the 20 dp icon. Its
                        // semantics label supplies the accessible name, since the icon has none.
                        Box(
                            Modifier
                                .padding(start = 6.dp)
                                .size(44.dp)
                                .clip(CircleShape)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = dismissWithAnimation
                                )
                                .semantics { contentDescription = "关闭" },
                            contentAlignment = Alignment.Center
                        ) {
                            // The plus icon is rotated 45 degrees so it is drawn as a close cross.
                            Icon(
                                imageVector = Iconsax.Outline.Add,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp).rotate(45f),
                                tint = TextPrimary
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // Called in this Column's scope, so the caller's content is centred
                    // horizontally like the rest of the sheet.
                    header()
                    Spacer(Modifier.height(24.dp))
                } else {
                // 锁图标 + "请输入支付密码"
                Spacer(Modifier.height(24.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(WalletBlueGradient),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Iconsax.Outline.Lock,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = Color.White
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text     = "请输入支付密码",
                        color    = TextPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                Spacer(Modifier.height(28.dp))
                }

                // 6格密码框（带震动）
                Box(Modifier.offset { IntOffset(shakeOffset.value.roundToInt(), 0) }) {
                    // The whole row moves with shakeOffset, rounded to whole pixels. Each step of
                    // triggerShake therefore shifts all six cells together.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(PWD_CELL_GAP),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A cell shows a dot when its index is below the digit count. With "123",
                        // cells 0 to 2 show dots and cells 3 to 5 stay empty, so the digits
                        // themselves are never drawn.
                        repeat(PASSWORD_LENGTH) { i ->
                            val filled = i < digits.length
                            Box(
                                modifier = Modifier
                                    .size(PWD_CELL_SIZE)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(PwdCellEmpty),
                                contentAlignment = Alignment.Center
                            ) {
                                if (filled) {
                                    Box(
                                        Modifier
                                            .size(10.dp)
                                            .clip(CircleShape)
                                            .background(PwdCellFilled)
                                    )
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(20.dp))

                // 忘记密码
                Text(
                    text = "忘记密码？",
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {
                            // A second tap during the exit animation would push the page twice.
                            if (isVisible) {
                                // The reset screen is pushed at once while the sheet's exit
                                // animation is still running; onDismiss follows about 300 ms
                                // later.
                                dismissWithAnimation()
                                AppNavigator.push(ResetPayPasswordScreen(account))
                            }
                        }
                    ),
                    color = Color(0xFFA855F7),
                    fontSize = 13.sp
                )

                // 错误提示
                if (errorMessage != null) {
                    Spacer(Modifier.height(16.dp))
                    // The non-null assertion holds because this branch runs only after the null
                    // check just above.
                    Text(
                        text     = errorMessage!!,
                        color    = ErrorRed,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }

                Spacer(Modifier.height(32.dp))

                // 验证中加载动画
                if (isVerifying) {
                    // Shown only while a request is in flight, between the error text and the
                    // disabled keypad.
                    CircularProgressIndicator(
                        modifier    = Modifier.size(32.dp),
                        color       = WalletBlue,
                        strokeWidth = 3.dp
                    )
                    Spacer(Modifier.height(32.dp))
                }

                // 数字键盘
                NumPad(onKeyPress = onKeyPress, enabled = !isVerifying)
            }
        }
    }
}

@Composable
private fun NumPad(onKeyPress: (String) -> Unit, enabled: Boolean) {
    // One interaction source is shared by all keys. With indication null, no press feedback is
    // drawn for any key.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PadBg)
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.Start
    ) {
        numKeys.forEachIndexed { rowIndex, rowKeys ->
            Row(modifier = Modifier.fillMaxWidth()) {
                rowKeys.forEachIndexed { colIndex, key ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(PAD_ROW_HEIGHT)
                            .drawBehind {
                                // Each cell draws only its top and left borders, so each internal
                                // line is drawn by just one cell and the outer top and left edges
                                // have none. Offsetting by half the stroke keeps the line inside
                                // the cell; for a 3 px stroke, the line is centred at 1.5 px and
                                // covers 0 to 3 px.
                                val stroke = 1.dp.toPx()
                                val half = stroke / 2
                                // 上边线
                                if (rowIndex > 0) {
                                    drawLine(
                                        color = PadLine,
                                        start = Offset(0f, half),
                                        end = Offset(size.width, half),
                                        strokeWidth = stroke
                                    )
                                }
                                // 左边线
                                if (colIndex > 0) {
                                    drawLine(
                                        color = PadLine,
                                        start = Offset(half, 0f),
                                        end = Offset(half, size.height),
                                        strokeWidth = stroke
                                    )
                                }
                            }
                            .then(
                                if (enabled && key.label.isNotEmpty()) {
                                    // The click handler is attached only to keys with a label
                                    // while the keypad is enabled. During verification, and on the
                                    // blank key, taps do nothing.
                                    Modifier.clickable(
                                        interactionSource = interactionSource,
                                        indication = null,
                                        onClick = { onKeyPress(key.value) }
                                    )
                                } else Modifier
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        if (key.label.isNotEmpty()) {
                            // While disabled, the labels are drawn transparent instead of being
                            // removed, so the keypad keeps its size and layout. The action key
                            // uses 22 sp against 24 sp for digits.
                            Text(
                                text = key.label,
                                color = if (enabled) TextPrimary else Color.Transparent,
                                fontSize = if (key.isAction) 22.sp else 24.sp,
                                fontWeight = FontWeight.Normal,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Snaps the offset through eight fixed positions 30 ms apart, about 240 ms in total. The swings
 * shrink in size and alternate in direction, ending at 0, so the cells settle back exactly where
 * they started.
 */
internal suspend fun triggerShake(offset: Animatable<Float, *>) {
    val steps = listOf(0f, -12f, 10f, -8f, 6f, -4f, 2f, 0f)
    for (target in steps) {
        // snapTo jumps straight to each position without easing. The visible motion comes only
        // from the 30 ms pauses between steps.
        offset.snapTo(target)
        delay(30)
    }
}
