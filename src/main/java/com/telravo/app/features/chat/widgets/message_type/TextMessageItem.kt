/*
 * Renders one chat text message as a bubble, drawn either over a skin background or as a default
 * rounded shape. Inside it, the message is shown as @-highlighted styled text, as a wrapping row
 * of text and inline emoji images for [name] markers, or as plain text, in that order of
 * preference. The highlighted string comes from buildAtAnnotatedString, while parseEmojiSegments
 * turns markers into images through EmojiResourceManager. Text that is not emoji-only sits in a
 * SelectionContainer whose toolbar is replaced per message, so selecting text opens
 * MessageMenuPopup instead of the platform menu.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.BubbleBackgroundManager
import com.telravo.app.api.MineApi
import com.telravo.app.core.media.RetryAsyncImage
import com.telravo.app.core.theme.ChatTheme
import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.emoji.EmojiResourceManager
import com.telravo.app.features.chat.widgets.MessageMenuPopup

/**
 * 文本消息（含 @、表情）
 * 使用自定义 ComposeTextToolbar 实现选中后的自定义菜单
 */

private val AtHighlightColorSent = Color(0xFFFFCC80)
/**
 * Highlight colors for mentions; TextMessageItem picks one by whether the message was sent by the
 * current user.
 */
private val AtHighlightColorReceived = Color(0xFF576B95)

private fun buildAtAnnotatedString(
    text: String,
    atNicknames: List<String>,
    defaultColor: Color,
    highlightColor: Color
): AnnotatedString {
    // Without nicknames or an everyone-mention the whole text gets defaultColor, so a lone "@我" is
    // not highlighted here.
    if (atNicknames.isEmpty() && !text.contains("@所有人")) {
        return buildAnnotatedString {
            withStyle(SpanStyle(color = defaultColor)) { append(text) }
        }
    }

    return buildAnnotatedString {
        withStyle(SpanStyle(color = defaultColor)) {
            val atPatterns = mutableListOf<Pair<IntRange, String>>()
            // Search strings are the "@"-prefixed nicknames in their given order, then the fixed
            // mentions; this order decides which match wins when two start at the same index.
            val sortedNicknames = atNicknames.map { "@$it" }.toMutableList()
            if (text.contains("@所有人")) {
                sortedNicknames.add("@所有人")
            }
            if (text.contains("@我")) {
                sortedNicknames.add("@我")
            }
            for (nickname in sortedNicknames) {
                var start = 0
                while (true) {
                    val idx = text.indexOf(nickname, start)
                    if (idx < 0) break
                    atPatterns.add(idx until (idx + nickname.length) to nickname)
                    // Advancing by one rather than by the match length also finds overlapping
                    // occurrences.
                    start = idx + 1
                }
            }
            // sortBy is stable, so matches sharing a start index keep the search order above.
            atPatterns.sortBy { it.first.first }

            var lastIndex = 0
            for ((range, _) in atPatterns) {
                // A match starting inside text already emitted is dropped, so no character is
                // appended twice.
                if (range.first < lastIndex) continue
                if (range.first > lastIndex) append(text.substring(lastIndex, range.first))
                withStyle(SpanStyle(color = highlightColor)) {
                    // IntRange is inclusive, hence last + 1 for substring's exclusive end.
                    append(text.substring(range.first, range.last + 1))
                }
                lastIndex = range.last + 1
            }
            // Appends whatever follows the last highlighted mention.
            if (lastIndex < text.length) append(text.substring(lastIndex))
        }
    }
}

/**
 * Text color comes from the theme for sent or received bubbles, or from the skin image when a skin
 * with a thumbnail applies.
 */
@Composable
fun TextMessageItem(item: MessageItemUI) {
    val isSent = item.isSelf
    val msgFgColor = if (isSent) ChatTheme.SentBubble.textColor else ChatTheme.ReceivedBubble.textColor
    val atHighlightColor = if (isSent) AtHighlightColorSent else AtHighlightColorReceived
    // Content type 106 counts as a mention message whenever its text contains any "@", even with
    // no nicknames listed.
    val hasAt = item.atUserNicknames.isNotEmpty() ||
            (item.contentType == 106 && item.text.contains("@"))

    val bubbleId = if (isSent) MineApi.bubbleId else item.senderBubbleId
    // No bubble id means no skin, which sends rendering to the default bubble branch.
    val bgPackage = if (bubbleId.isNotEmpty()) BubbleBackgroundManager.getBackground(bubbleId) else null
    // 从背景图提取的自适应文字颜色（默认黑色）
    var extractedTextColor by remember { mutableStateOf(Color.Black) }
    // On a skin, text starts black and changes once NativeBubbleBackground reports the color it
    // extracted.
    val msgFg = if (bgPackage != null && bgPackage.thumbnailUrl.isNotBlank()) extractedTextColor else msgFgColor

    // msgFg is a key so the styled string is rebuilt when the extracted color arrives; when it
    // exists it takes precedence over emoji rendering, leaving [name] markers in mention messages
    // as literal text.
    val annotatedMsg = remember(item.text, item.atUserNicknames, isSent, bgPackage, msgFg) {
        if (hasAt) buildAtAnnotatedString(item.text, item.atUserNicknames, msgFg, atHighlightColor) else null
    }

    // 订阅表情列表，表情加载后触发重组以重新解析 [xxx] 表情标记
    val allEmojis by EmojiResourceManager.allEmojis.collectAsState()
    // Parsing is not remembered and reruns on each recomposition, so markers resolve once the
    // collected emoji list updates; text without "[" skips parsing.
    val emojiSegments = if (item.text.contains('[')) parseEmojiSegments(item.text) else emptyList()
    val hasEmoji = emojiSegments.any { it is EmojiSegment.Emoji }
    val isEmojiOnly = isEmojiOnlyText(item.text)
    val focusManager = LocalFocusManager.current

    // 每个消息独立的工具栏状态
    val toolbarState = remember(item.clientMsgID) {
        // Keyed on the message id so each message keeps its own toolbar state across
        // recompositions; clearing the selection is done by dropping focus.
        TextSelectionToolbarState().apply {
            clearSelection = { focusManager.clearFocus() }
        }
    }
    val customToolbar = remember(toolbarState) { ComposeTextToolbar(toolbarState) }
    val selectionActions = LocalTextSelectionActions.current

    // Menu items are rebuilt when the available actions change or when select-all becomes possible
    // or impossible.
    val selectionItems = remember(selectionActions?.items, toolbarState.onSelectAll) {
        if (selectionActions != null) {
            buildSelectionToolbarItems(selectionActions.items, toolbarState.onSelectAll != null)
        } else emptyList()
    }

    // Any selection inside this subtree reports to customToolbar instead of the platform text
    // toolbar.
    CompositionLocalProvider(LocalTextToolbar provides customToolbar) {
        Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
            // 消息内容：有皮肤缩略图时使用 NativeBubbleBackground，否则使用默认气泡
            if (bgPackage != null && bgPackage.thumbnailUrl.isNotBlank()) {
                NativeBubbleBackground(
                    thumbnailUrl = bgPackage.thumbnailUrl,
                    capInsets = bgPackage.capInsets,
                    tailPosition = bgPackage.tailPosition,
                    isSentMessage = isSent,
                    modifier = Modifier,
                    onTextColorExtracted = { extractedTextColor = it }
                ) {
                    // Emoji-only messages skip SelectionContainer, so they never open the
                    // selection menu.
                    if (isEmojiOnly) {
                        if (annotatedMsg != null) {
                            Text(annotatedMsg, color = msgFg, fontSize = 14.sp, lineHeight = 20.sp)
                        } else if (hasEmoji) {
                            InlineEmojiText(emojiSegments, msgFg)
                        } else {
                            Text(item.text, color = msgFg, fontSize = 14.sp, lineHeight = 20.sp)
                        }
                    } else {
                        SelectionContainer {
                            if (annotatedMsg != null) {
                                Text(annotatedMsg, color = msgFg, fontSize = 14.sp, lineHeight = 20.sp)
                            } else if (hasEmoji) {
                                InlineEmojiText(emojiSegments, msgFg)
                            } else {
                                Text(item.text, color = msgFg, fontSize = 14.sp, lineHeight = 20.sp)
                            }
                        }
                    }
                }
            } else {
                // Default bubble: the corner on the sender's side is square and the others are
                // rounded 16dp.
                val bubbleBg = if (isSent) {
                    Modifier.background(ChatTheme.SentBubble.gradientBrush)
                } else {
                    Modifier.background(ChatTheme.ReceivedBubble.background)
                }
                val bubbleShape = if (isSent) {
                    RoundedCornerShape(topStart = 16.dp, topEnd = 0.dp, bottomEnd = 16.dp, bottomStart = 16.dp)
                } else {
                    RoundedCornerShape(topStart = 0.dp, topEnd = 16.dp, bottomEnd = 16.dp, bottomStart = 16.dp)
                }

                Box(
                    modifier = Modifier
                        .clip(bubbleShape)
                        .then(bubbleBg)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Shared by both the selectable and non-selectable paths; in this branch msgFg
                    // equals msgFgColor, which is why the styled string needs no extra color.
                    val renderText: @Composable () -> Unit = {
                        if (annotatedMsg != null) {
                            Text(annotatedMsg, fontSize = 14.sp, lineHeight = 20.sp)
                        } else if (hasEmoji) {
                            InlineEmojiText(emojiSegments, msgFgColor)
                        } else {
                            Text(item.text, color = msgFgColor, fontSize = 14.sp, lineHeight = 20.sp)
                        }
                    }
                    if (isEmojiOnly) {
                        renderText()
                    } else {
                        SelectionContainer {
                            renderText()
                        }
                    }
                }
            }

            // 自定义菜单 Popup
            if (toolbarState.visible && selectionActions != null) {
                // Remembered so the popup receives the same callback instance across
                // recompositions.
                val onDismiss = remember(toolbarState) { { toolbarState.hide() } }
                // Copy hides the menu before copying, select-all leaves it open so the widened
                // selection can still be acted on, and any other id hides it and goes to the
                // provided actions.
                val onToolbarAction = remember(toolbarState, selectionActions) {
                    { actionId: String ->
                        when (actionId) {
                            "copy" -> { toolbarState.hide(); toolbarState.onCopy?.invoke() }
                            "select_all" -> toolbarState.onSelectAll?.invoke()
                            else -> { toolbarState.hide(); selectionActions.onAction(actionId) }
                        }
                    }
                }

                MessageMenuPopup(
                    items = selectionItems,
                    isSelf = isSent,
                    onDismiss = onDismiss,
                    onItemClick = { onToolbarAction(it) }
                )
            }
        }
    }
}

/**
 * True for one or more bracket markers separated only by whitespace, e.g. "[smile] [ok]";
 * "[smile]hi" is false. Markers are not checked against known emoji.
 */
fun isEmojiOnlyText(text: String): Boolean {
    if (text.isBlank()) return false
    return EMOJI_ONLY_REGEX.matches(text)
}

/**
 * Splits text into text and emoji segments. For example "a[smile]b" gives Text("a"),
 * Emoji("smile", url), Text("b") when "smile" resolves, or Text("a"), Text("[smile]"), Text("b")
 * when it does not.
 */
private fun parseEmojiSegments(text: String): List<EmojiSegment> {
    if (text.isBlank()) return listOf(EmojiSegment.Text(text))

    val result = mutableListOf<EmojiSegment>()
    var cursor = 0
    EMOJI_MARKER_REGEX.findAll(text).forEach { match ->
        if (match.range.first > cursor) {
            result.add(EmojiSegment.Text(text.substring(cursor, match.range.first)))
        }
        // Group 1 is the name between the brackets.
        val marker = match.groupValues[1]
        val emojiUrl = EmojiResourceManager.resolveEmojiUrl(marker)
        if (emojiUrl.isNotBlank()) {
            result.add(EmojiSegment.Emoji(name = marker, url = emojiUrl))
        } else {
            result.add(EmojiSegment.Text(match.value))
        }
        cursor = match.range.last + 1
    }

    // Keeps any text after the last marker.
    if (cursor < text.length) {
        result.add(EmojiSegment.Text(text.substring(cursor)))
    }

    return if (result.isEmpty()) listOf(EmojiSegment.Text(text)) else result
}

/**
 * Lays segments out in a FlowRow, so wrapping happens between segments while a long text segment
 * wraps within its own item.
 */
@Composable
private fun InlineEmojiText(
    segments: List<EmojiSegment>,
    textColor: Color
) {
    FlowRow(itemVerticalAlignment = Alignment.CenterVertically) {
        segments.forEach { segment ->
            when (segment) {
                is EmojiSegment.Text -> {
                    // Empty text segments would only add an empty item, so they are skipped.
                    if (segment.value.isNotEmpty()) {
                        Text(segment.value, color = textColor, fontSize = 14.sp, lineHeight = 20.sp)
                    }
                }
                is EmojiSegment.Emoji -> {
                    // If the image fails to load, the original marker text is shown in its place.
                    RetryAsyncImage(
                        model = segment.url,
                        contentDescription = segment.name,
                        modifier = Modifier.size(INLINE_EMOJI_SIZE),
                        contentScale = ContentScale.Fit,
                        onErrorContent = {
                            Text("[${segment.name}]", color = textColor, fontSize = 14.sp, lineHeight = 20.sp)
                        }
                    )
                }
            }
        }
    }
}

/**
 * A marker is 1 to 32 characters with no brackets or newline; the emoji-only pattern applies the
 * same rule anchored to the whole string.
 */
private val EMOJI_MARKER_REGEX = Regex("""\[([^\[\]\n]{1,32})\]""")
private val EMOJI_ONLY_REGEX = Regex("""^\s*(?:\[[^\[\]\n]{1,32}\]\s*)+$""")
/**
 * Fixed size of each inline emoji image.
 */
private val INLINE_EMOJI_SIZE = 26.dp
