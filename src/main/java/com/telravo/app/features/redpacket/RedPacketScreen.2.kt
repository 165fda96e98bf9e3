package com.telravo.app.features.redpacket

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AmountCaret
import com.telravo.app.core.ui.registerImeTapRegion
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.github.rabehx.iconsax.outline.ArrowRight2
import kotlinx.coroutines.delay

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
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Builds one tab per enum entry in declaration order, and equal weights give them equal
        // widths. The selected tab takes its colour from the type's accent.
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
    // The caller's modifier comes first, so sizing and click handling cover the whole rounded box.
    // Padding comes last, so content stays inset inside the border.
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
    SectionCard {
        // 金额字段
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (redPacketType == RedPacketType.LUCKY) {
                PinBadge()
                Spacer(Modifier.width(6.dp))
            }
            // A one-to-one chat always shows a plain amount. In a group, a lucky packet's amount
            // is the total and a normal packet's amount is per packet. An exclusive packet falls
            // through to the plain label.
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
        // The amount is not a text field. The caller owns the value and its focus, and this row
        // only reports taps and draws the caret from amountFocused.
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
            if (amountText.isEmpty()) {
                Text(
                    "0.00",
                    color = PlaceholderTint,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Light,
                )
            } else {
                // amountText is shown exactly as given, with no formatting. An empty value falls
                // back to the "0.00" placeholder above.
                Text(
                    amountText,
                    color = RedPacketRed,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Light,
                )
            }
            AmountCaret(
                focused = amountFocused,
                height = 26.dp,
                tint = RedPacketRed,
            )
        }
        if (redPacketType == RedPacketType.LUCKY) {
            Text(
                text = "领取金额随机分配",
                color = LabelTint,
                fontSize = 11.sp,
            )
        }

        // Only groups get a second field. An exclusive packet picks a receiver instead of a count,
        // and every other group type asks for a count.
        if (isGroup) Spacer(Modifier.height(20.dp))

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
            // The clickable is passed in as FieldBox's modifier, which is applied before the clip
            // and padding. That makes the whole box tappable, not just the text.
            FieldBox(
                modifier =
                    Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onClick,
                    ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            ) {
                // A count of zero or less is treated as not entered and shows the placeholder.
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
                    focused = focused,
                    height = 18.dp,
                    tint = RedPacketRed,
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
        // A blank receiverId means no receiver is chosen yet. A blank nickname falls back to a
        // generic label, and the avatar is drawn only when its URL is not blank.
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
            // Uses the same length measure as the limit below, so the counter reads 25/25 exactly
            // when further input is refused.
            Text(
                text = "${greeting.length}/25",
                color = if (greeting.isEmpty()) PlaceholderTint else LabelTint,
                fontSize = 11.sp,
            )
        }
        Spacer(Modifier.height(10.dp))
        FieldBox {
            // An edit that would pass 25 characters is rejected whole rather than truncated, so
            // pasting 30 characters leaves the old text unchanged. The limit counts UTF-16 units,
            // so an emoji outside the BMP uses 2 of the 25.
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
    // The overlay manages its own timing. Content fades in over 300 ms and stays for 1500 ms,
    // counted from when the fade starts. It then fades out for 300 ms, and the screen pops about
    // 1.8 s after the overlay first appears.
    val contentVisible =
        remember {
            androidx.compose.runtime
                .mutableStateOf(false)
        }
    // Keyed on Unit, so the sequence runs once each time the overlay enters composition. If the
    // overlay leaves composition first, for example through onDismiss, the coroutine is cancelled
    // and the automatic pop never happens.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // 入场动画 300ms
        contentVisible.value = true
        // 显示时长 1500ms
        delay(1500)
        // 退场动画 300ms
        contentVisible.value = false
        // 退场动画结束后自动退出
        delay(300)
        // Pops the screen beneath the overlay, not just the overlay, returning to wherever this
        // screen was opened from.
        AppNavigator.pop()
    }
    // The scrim's clickable takes every tap on the screen, so the form underneath cannot be
    // touched while the overlay shows. Any tap goes to onDismiss, with no ripple.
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
    // The outer padding sets the card's 16 dp margin and lies outside the shadow. The inner
    // padding comes after the border, so content sits inside it.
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
