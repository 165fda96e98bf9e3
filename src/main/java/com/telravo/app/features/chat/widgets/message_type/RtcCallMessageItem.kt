/*
 * Renders one chat bubble row for a call record: the message's call data string is read field by
 * field with a regular expression, and the results pick the icon, the voice or video label and an
 * optional trailing status. The bubble's colours and shape follow item.isSelf, and onClick makes
 * it tappable only when it is given. A missing or unknown callType shows as voice, and only
 * "reject" and "hangup" add a second text.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.theme.ChatTheme
import com.telravo.app.features.chat.MessageItemUI

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.call
import io.github.rabehx.iconsax.outline.video

/**
 * RTC通话消息 UI 组件
 *
 * 内容只有一行：
 *   通话记录（实时）: [语音图标] 语音通话  或  [视频图标] 视频通话
 *   通话记录（挂断）: [语音图标] 语音通话 通话时长 00:05 / [视频图标] 视频通话 通话时长 01:23
 *   通话记录（拒绝）: [语音图标] 语音通话 已拒绝 / [视频图标] 视频通话 已拒绝
 */
@Composable
fun RtcCallMessageItem(item: MessageItemUI, onClick: (() -> Unit)? = null) {
    val rtcCallData = item.rtcCallData
    // Any value other than "video", including a missing field, falls back to the voice icon and
    // label.
    val callType = extractRtcField(rtcCallData, "callType") ?: "voice"
    val action = extractRtcField(rtcCallData, "action") ?: "invite"
    val isVideo = callType == "video"

    val icon = if (isVideo) Iconsax.Outline.video else Iconsax.Outline.call
    val typeText = if (isVideo) "视频通话" else "语音通话"
    val isReject = action == "reject"
    val isHangup = action == "hangup"

    // 气泡背景和文字颜色
    val bubbleModifier = if (item.isSelf) {
        Modifier.background(brush = ChatTheme.SentBubble.gradientBrush)
    } else {
        Modifier.background(color = ChatTheme.ReceivedBubble.background)
    }
    val bubbleShape = if (item.isSelf) {
        // The corner squared to 0 sits on the sender's side: top end for own messages, top start
        // for received ones.
        RoundedCornerShape(topStart = 16.dp, topEnd = 0.dp, bottomStart = 16.dp, bottomEnd = 16.dp)
    } else {
        RoundedCornerShape(topStart = 0.dp, topEnd = 16.dp, bottomStart = 16.dp, bottomEnd = 16.dp)
    }
    val textColor = if (item.isSelf) ChatTheme.SentBubble.textColor else ChatTheme.ReceivedBubble.textColor

    // 附加说明文字：根据 action 显示不同措辞
    val secondText = when {
        isReject -> "已拒绝"
        isHangup -> {
            // A missing, non-numeric or non-positive duration gives an empty string, so a hangup
            // with no duration shows only the call type.
            val durationSec = extractRtcField(rtcCallData, "durationSec")?.toLongOrNull() ?: 0L
            if (durationSec > 0) "通话时长 ${formatDuration(durationSec)}" else ""
        }
        else -> ""
    }

    // Clip comes first so that the background and the click ripple are drawn inside the rounded
    // shape. Padding comes last, so the tap area also covers the padding.
    Box(
        modifier = Modifier
            .clip(bubbleShape)
            .then(bubbleModifier)
            .then(
                if (onClick != null) Modifier.clickable { onClick() } else Modifier
            )
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Row(
            modifier = Modifier.height(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = typeText,
                modifier = Modifier.size(20.dp),
                tint = textColor,
            )

            Spacer(modifier = Modifier.width(8.dp))

            Text(
                text = typeText,
                color = textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
            )

            // The spacer is added only with the text, so no stray 4dp gap is left when there is no
            // status.
            if (secondText.isNotEmpty()) {
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = secondText,
                    color = textColor.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                )
            }
        }
    }
}

/** 从 RTC JSON 中提取指定字段值 */
private fun extractRtcField(data: String, key: String): String? {
    if (data.isBlank()) return null
    // The key is matched with its quotes, then the value runs up to the next quote, comma or
    // brace. For example, {"action":"hangup","durationSec":83} yields "hangup" and "83". An empty
    // quoted value does not match and gives null.
    val regex = """"$key"\s*:\s*"?([^",}]+)"?""".toRegex()
    return regex.find(data)?.groupValues?.get(1)?.trim('"')
}

/** 格式化通话时长（秒 → MM:SS） */
private fun formatDuration(seconds: Long): String {
    // Minutes are not capped and there is no hours field. For example, 83 gives "01:23" and 6000
    // gives "100:00".
    val m = seconds / 60
    val s = seconds % 60
    val mStr = m.toString().padStart(2, '0')
    val sStr = s.toString().padStart(2, '0')
    return "$mStr:$sStr"
}
