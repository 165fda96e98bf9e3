/*
 * Shows a bottom sheet for tipping a group: it loads the group's reward setting, lets the user
 * type an amount in yuan, and, after a teen-mode check and payment-password verification, passes
 * the amount in fen to onReward. RewardSheet holds all the state. A LaunchedEffect keyed on
 * groupId fills settingData, isLoading and loadFailed, and a when block uses them to pick loading,
 * disabled, unconfigured or input content. Amounts stay as Long fen internally and are shown
 * through formatAmount. The sheet's close paths go through dismissWithAnimation, which hides the
 * panel first and calls onDismiss 250 ms later.
 */
package com.telravo.app.features.reward

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.RewardSettingData
import com.telravo.app.core.teen.TeenModeBlockDialog
import com.telravo.app.core.teen.TeenModeGuard
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.profile.settings.PaymentPasswordSheet

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Crown1

import kotlin.math.roundToLong

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 群聊一键打赏：用户输入金额，>= 最低打赏金额即可。
 *
 * @param groupId 群号
 * @param configRewardEnabled 配置层面是否开启群打赏
 * @param onReward 点击确认后回调 (amount, payType, payPassword)
 * @param onDismiss 关闭
 */
@Composable
fun RewardSheet(
    groupId: String,
    configRewardEnabled: Boolean = true,
    onReward: (amount: Long, payType: String, payPassword: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts false and is flipped to true after the first composition, so AnimatedVisibility plays
    // its enter animation instead of showing the sheet at once.
    var visible by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // The amount and pay type are captured when confirm is tapped, so onVerified reports the
    // values that were confirmed rather than reading the input field again.
    var showPaySheet by remember { mutableStateOf(false) }
    var paySheetAmount by remember { mutableStateOf(0L) }
    var paySheetPayType by remember { mutableStateOf("") }
    // Set when TeenModeGuard blocks the confirm action; it drives TeenModeBlockDialog below.
    var showTeenBlock by remember { mutableStateOf(false) }

    // 群打赏设置（最低金额 / 收款方）
    var settingData by remember { mutableStateOf<RewardSettingData?>(null) }
    // Starts true so the first frame shows the loading text rather than the not-configured
    // message.
    var isLoading by remember { mutableStateOf(true) }
    var loadFailed by remember { mutableStateOf(false) }

    // Keyed on groupId, so a different group refetches. A null result is treated as a failure,
    // just like an exception. The finally block clears isLoading on both paths, so the sheet never
    // stays on the loading text after the call returns or throws.
    LaunchedEffect(groupId) {
        try {
            val result = WalletApi.getRewardSetting(groupId, false)
            settingData = result
            loadFailed = result == null
        } catch (_: Exception) {
            loadFailed = true
        } finally {
            isLoading = false
        }
    }

    LaunchedEffect(Unit) { visible = true }

    // 先播放退出动画，再通知关闭
    val dismissWithAnimation = remember(scope, onDismiss) {
        {
            visible = false
            scope.launch {
                delay(250)
                onDismiss()
            }
        }
    }

    // An offset of the full height makes the panel slide in from below and slide back down on
    // exit.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn() + slideInVertically(initialOffsetY = { it }),
        exit  = fadeOut() + slideOutVertically(targetOffsetY = { it })
    ) {
        // The scrim dismisses on any tap outside the panel; the null indication suppresses the
        // ripple.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).clickable(remember { MutableInteractionSource() }, null) { dismissWithAnimation() }) {
            // The panel's own clickable consumes taps inside it so they do not reach the scrim's
            // dismiss handler, and it clears focus to close the keyboard.
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                    .background(Color.White)
                    .clickable(remember { MutableInteractionSource() }, null) { focusManager.clearFocus() }
                    .padding(horizontal = 24.dp, vertical = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 拖拽指示器
                Box(Modifier.width(36.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xFFE0E0E0)))
                Spacer(Modifier.height(20.dp))

                // 标题
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(36.dp).clip(CircleShape)
                            .background(Brush.linearGradient(listOf(RoseGoldDark, RoseGoldLight))),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Iconsax.Outline.Crown1, "打赏",
                            modifier = Modifier.size(20.dp), tint = Color.White)
                    }
                    Spacer(Modifier.width(10.dp))
                    Text("一键打赏", color = Color(0xFF1A1A2E), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }

                Spacer(Modifier.height(24.dp))

                // Branch order matters. Loading comes first. The config flag is checked before the
                // load result, so a disabled group shows the disabled message even when the fetch
                // failed. Only then are failure or missing data handled.
                when {
                    isLoading -> {
                        Text("加载中…", color = Color(0xFF999999), fontSize = 14.sp)
                    }
                    !configRewardEnabled -> {
                        Text("群主未开启打赏", color = Color(0xFF999999), fontSize = 14.sp,
                            textAlign = TextAlign.Center)
                        Spacer(Modifier.height(16.dp))
                        GradientButton(text = "知道了", onClick = { dismissWithAnimation() })
                    }
                    loadFailed || settingData == null -> {
                        Text("该群尚未配置打赏，请联系群主设置", color = Color(0xFF999999), fontSize = 14.sp,
                            textAlign = TextAlign.Center)
                        Spacer(Modifier.height(16.dp))
                        GradientButton(text = "知道了", onClick = { dismissWithAnimation() })
                    }
                    else -> {
                        // minRewardAmount is treated as fen: for example, 500 becomes 5.00 in the
                        // label. The preceding branch has already caught a null settingData.
                        val minAmount = settingData!!.minRewardAmount.toLong()
                        // A blank receiver nickname falls back to the generic group-owner label.
                        val receiverName = settingData!!.receiverNickname.ifBlank { "群主" }
                        Text(
                            "打赏对象：$receiverName", Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            color = Color(0xFF666666), fontSize = 14.sp
                        )
                        Text(
                            "最低打赏金额：¥${formatAmount(minAmount / 100.0)}",
                            Modifier.fillMaxWidth(),
                            color = Color(0xFF999999), fontSize = 13.sp
                        )
                        Spacer(Modifier.height(16.dp))

                        // These are remembered inside this branch, so the input and focus
                        // requester start fresh whenever the branch re-enters composition.
                        val focusRequester = remember { FocusRequester() }
                        var amountInput by remember { mutableStateOf("") }

                        // 自动获取输入框焦点
                        LaunchedEffect(Unit) { focusRequester.requestFocus() }
                        // 金额输入框
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color(0xFFF8F8F8))
                                .padding(horizontal = 16.dp, vertical = 14.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("¥", color = RoseGoldDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                                BasicTextField(
                                    value = amountInput,
                                    onValueChange = { v ->
                                        if (v.isEmpty() || v.matches(Regex("\\d*\\.?\\d{0,2}"))) amountInput = v
                                    },
                                    modifier = Modifier.weight(1f).focusRequester(focusRequester).registerImeTapRegion(),
                                    textStyle = TextStyle(color = Color(0xFF1A1A2E), fontSize = 20.sp, fontWeight = FontWeight.Bold),
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                    singleLine = true,
                                    decorationBox = { inner ->
                                        Box {
                                            // The placeholder is drawn under the inner field only
                                            // while the text is empty.
                                            if (amountInput.isEmpty()) {
                                                Text(
                                                    "输入打赏金额", color = Color(0xFFCCCCCC), fontSize = 20.sp,
                                                    fontWeight = FontWeight.Bold
                                                )
                                            }
                                            inner()
                                        }
                                    }
                                )
                                Text("元", color = Color(0xFF999999), fontSize = 14.sp)
                            }
                        }

                        Spacer(Modifier.height(16.dp))

                        // Converts yuan text to fen. "12.5" gives 1250, and roundToLong absorbs
                        // floating error such as 0.29 * 100 = 28.999… becoming 29. Empty or
                        // unparseable text such as "." gives 0.
                        val inputFen = ((amountInput.toDoubleOrNull() ?: 0.0) * 100).roundToLong()
                        // An empty field pays the minimum. With a minimum of 500 and a blank
                        // field, 500 fen is sent.
                        val effectiveAmount = if (inputFen > 0) inputFen else minAmount
                        // True for zero input, since the minimum is used then, or for input at or
                        // above the minimum. With a minimum of 500, the input "3" gives 300, so it
                        // is false and the button is disabled.
                        val meetMin = inputFen == 0L || inputFen >= minAmount
                        // The label shows the typed amount when there is one, otherwise the
                        // minimum that will be charged.
                        val btnText = if (inputFen > 0L) {
                            "确认打赏 ¥${formatAmount(inputFen / 100.0)}"
                        } else {
                            "确认打赏（最低 ¥${formatAmount(minAmount / 100.0)}）"
                        }
                        GradientButton(
                            text = btnText,
                            enabled = meetMin,
                            onClick = {
                                if (!meetMin) {
                                    AppToast.show("打赏金额不能低于最低金额 ${minAmount / 100.0} 元")
                                    return@GradientButton
                                }
                                if (TeenModeGuard.isBlocked()) {
                                    showTeenBlock = true
                                    return@GradientButton
                                }
                                focusManager.clearFocus()
                                paySheetAmount = effectiveAmount
                                paySheetPayType = "群打赏"
                                showPaySheet = true
                            }
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))
            }

            // Drawn inside the scrim box above the panel. Dismissing it only hides it and leaves
            // the reward sheet open. On verification it hides itself, reports the captured amount,
            // pay type and password to onReward, then closes the whole sheet with animation.
            if (showPaySheet) {
                PaymentPasswordSheet(
                    onDismiss = { showPaySheet = false },
                    onVerified = { payPassword ->
                        showPaySheet = false
                        onReward(paySheetAmount, paySheetPayType, payPassword)
                        dismissWithAnimation()
                    }
                )
            }
            // Closing the dialog only clears the flag; the reward sheet and its input stay as they
            // were.
            if (showTeenBlock) {
                TeenModeBlockDialog(onDismiss = { showTeenBlock = false }, action = "打赏")
            }
        }
    }
}

/**
 * Full-width 50 dp button. When enabled is false, clickable is disabled so onClick never fires,
 * and the background switches to the grey gradient.
 */
@Composable
private fun GradientButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Both brushes are rebuilt on every recomposition; only one of them is used, depending on
    // enabled.
    val activeGradient = Brush.horizontalGradient(listOf(RoseGoldDark, RoseGoldLight))
    val disabledGradient = Brush.horizontalGradient(listOf(Color(0xFFCCCCCC), Color(0xFFDDDDDD)))
    Box(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) activeGradient else disabledGradient)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

private val RoseGoldLight = Color(0xFFE8C3B9)
private val RoseGoldDark  = Color(0xFFB76E79)

/**
 * Converts yuan back to whole fen before splitting, so Double formatting never shows extra digits.
 * For example, 12.5 becomes 1250, which gives "12" and "50", rendered as "12.50"; 0.07 becomes 7,
 * which is padded to "0.07".
 */
private fun formatAmount(yuan: Double): String {
    val fen = (yuan * 100).roundToLong()
    val yuanInt = fen / 100
    val fenInt = fen % 100
    return "$yuanInt.${fenInt.toString().padStart(2, '0')}"
}
