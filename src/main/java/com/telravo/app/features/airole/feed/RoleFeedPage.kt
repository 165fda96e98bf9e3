/*
 * Renders one full-screen page of a role feed: a muted looping cover video under a still cover
 * image, dimming layers, an AI badge, and a bottom-anchored column that holds the chat history,
 * intro, opening line, name and voice chip, creator chip, action bar and input bar. All data comes
 * in through role, chat, history and the boolean flags, and every user action leaves through a
 * callback. The only state kept here is whether the cover video has shown its first frame. The
 * smaller composables below style the buttons, capsules and chips used on the page.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.features.aivoice.components.AiGeneratedBadgeVertical
import com.telravo.app.features.chat.preview.VideoPlayerView

const val AI_ROLE_IMPRESSION_SETTLE_MS = 1000L

// 消息记录区收起时占可用高度的比例。
private const val HISTORY_COLLAPSED_FRACTION = 0.45f

// 消息记录区展开时占可用高度的比例。
private const val HISTORY_EXPANDED_FRACTION = 0.78f

val TOP_OVERLAY_HEIGHT = 46.dp

@Composable
fun RoleFeedPage(
    role: AiRoleCard,
    // 顶部安全区，AI 标识据此下移。
    topInset: Dp,
    bottomInset: Dp,
    chat: FeedChatUi,
    history: ChatHistoryModel,
    // 消息记录区是否展开（展开 78%、收起 45%）。
    historyExpanded: Boolean,
    // 键盘是否弹起（弹起时底栏贴住键盘、去掉底部安全区间距）。
    imeVisible: Boolean,
    isTopNow: Boolean,
    // 本页是否处于活动状态：决定是否挂载封面视频。
    pageActive: Boolean,
    voiceTranscribing: Boolean,
    voiceUnavailable: Boolean,
    // 麦克风实时音量，传给底栏。
    voiceAmplitude: () -> Float,
    onTalk: () -> Unit,
    onDraftChange: (String) -> Unit,
    onSend: () -> Unit,
    onEnsureSession: () -> Unit,
    onMore: () -> Unit,
    onDismissError: () -> Unit,
    onVoicePressStart: () -> Unit,
    onVoicePressEnd: (cancelled: Boolean) -> Unit,
    onLike: () -> Unit,
    onComment: () -> Unit,
    onToggleHistory: () -> Unit,
    onHistoryCleared: () -> Unit,
    onShare: () -> Unit,
    onOpenDetail: () -> Unit,
    onOpenAuthor: () -> Unit,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read from the composition local on each composition and handed to clearFocusOnTap, so a tap
    // on the background drops focus from the chat input.
    val focusManager = LocalFocusManager.current

    // A tap on an empty area clears focus; only a long press invokes onLongPress.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            // 点击空白处清除输入焦点。
            .clearFocusOnTap(focusManager = focusManager, onLongClick = onLongPress),
        contentAlignment = Alignment.TopStart,
    ) {
        // 仅本页活动时挂载封面视频；视频回调后静帧封面淡出，露出下方视频。
        var coverVideoEnded by remember(role.roleId, pageActive) { mutableStateOf(false) }
        // The cover fades out only while the page is active and the video has drawn a frame.
        // Because the flag is remembered with roleId and pageActive as keys, leaving the page
        // gives a fresh false. For example, on swiping away, pageActive becomes false, the target
        // becomes 1f, and the cover is fully opaque again before the video remounts on the next
        // visit.
        val coverAlpha by animateFloatAsState(
            targetValue = if (pageActive && coverVideoEnded) 0f else 1f,
            animationSpec = tween(200),
            label = "roleCoverAlpha",
        )
        // The video is mounted only while the page is active and has a non-blank URL. With a blank
        // URL, onFirstFrameRendered never fires, so the still cover stays at alpha 1.
        if (pageActive && role.coverVideoUrl.isNotBlank()) {
            // The flag is set on the first rendered frame, not when playback finishes, so the
            // cover starts its 200 ms fade as soon as video pixels exist beneath it.
            VideoPlayerView(
                source = role.coverVideoUrl,
                modifier = Modifier.fillMaxSize(),
                autoPlay = true,
                showController = false,
                muted = true,
                loop = true,
                fallbackUi = false,
                onFirstFrameRendered = { coverVideoEnded = true },
            )
        }
        // 静帧封面叠在视频之上。
        AsyncImage(
            model = role.coverOrAvatar,
            contentDescription = role.name,
            modifier = Modifier
                .fillMaxSize()
                .alpha(coverAlpha),
            contentScale = ContentScale.Crop,
        )
        // 图片兜底角色：再叠一层整幅暗罩。
        if (role.isCoverFallback) {
            // Box children draw in declaration order, so this dim layer sits over the cover image
            // and under the bottom gradient and all the content.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.55f)),
            )
        }
        // 底部覆盖渐变，让白字聊天区坐落在可读的深底上。
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colorStops = arrayOf(
                            0f to Color.Transparent,
                            0.30f to Color.Transparent,
                            0.55f to Color.Black.copy(alpha = 0.42f),
                            1f to Color.Black.copy(alpha = 0.92f),
                        ),
                    ),
                ),
        )

        // 左上角的 AI 标识，顶部避让 topInset。
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 2.dp, top = topInset),
        ) {
            // Declared after the gradients, so the badge draws above them; only the top inset and
            // a 2dp start offset position it.
            AiGeneratedBadgeVertical()
        }

        // 内容锚在底部：键盘弹起时贴住键盘并留 10dp，否则留 12dp + bottomInset。
        BoxWithConstraints(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .then(if (imeVisible) Modifier.imePadding() else Modifier)
                .padding(
                    start = 18.dp,
                    end = 18.dp,
                    bottom = if (imeVisible) 10.dp else 12.dp + bottomInset,
                ),
        ) {
            // maxHeight is measured after the IME and bottom padding are applied, so the cap
            // shrinks when the keyboard opens. For example, with 600dp available the cap is 468dp
            // when expanded and 270dp when collapsed.
            val historyMax = maxHeight * if (historyExpanded) HISTORY_EXPANDED_FRACTION else HISTORY_COLLAPSED_FRACTION
            // In a Column, the unweighted rows are measured first and the weighted history box
            // gets only what is left. On a short screen, history can end up smaller than
            // historyMax, while the input bar and chips keep their full height.
            Column(modifier = Modifier.fillMaxWidth()) {
                // 消息记录区：weight(1f, false) 不强占满，背景自上而下渐深。
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .background(
                            Brush.verticalGradient(
                                0f to Color.Transparent,
                                0.3f to Color.Black.copy(alpha = 0.28f),
                                1f to Color.Black.copy(alpha = 0.55f),
                            ),
                        ),
                ) {
                    // Receives both the live session messages and the stored history model, plus
                    // the height cap computed above. Toggle and clear actions go straight back to
                    // the caller.
                    FeedChatHistory(
                        sessionMessages = chat.messages,
                        history = history,
                        roleId = role.roleId,
                        roleName = role.name,
                        expanded = historyExpanded,
                        maxHeight = historyMax,
                        isTopNow = isTopNow,
                        onToggleExpand = onToggleHistory,
                        onCleared = onHistoryCleared,
                    )
                }

                Spacer(Modifier.height(12.dp))
                // The page holds no copy of the error, so onDismissError must clear chat.error in
                // the caller for the bar to disappear.
                if (chat.error.isNotBlank()) {
                    FeedChatErrorBar(
                        text = chat.error,
                        onDismiss = onDismissError,
                        modifier = Modifier.padding(bottom = 10.dp),
                    )
                }
                // 有简介时显示介绍胶囊，点击打开详情。
                if (role.tagline.isNotBlank()) {
                    IntroCapsule(text = role.tagline, onClick = onOpenDetail)
                    Spacer(Modifier.height(12.dp))
                }
                // 开场白只在没有消息时显示。
                if (role.openingLine.isNotBlank() && chat.messages.isEmpty()) {
                    // Only chat.messages is checked, so the opening line still shows when the
                    // history model has older entries but the current session is empty.
                    OpeningBubble(role.openingLine)
                    Spacer(Modifier.height(12.dp))
                }
                // 角色名 + 音色 chip。
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A blank name falls back to a placeholder label. weight(1f, fill = false)
                    // lets a long name ellipsize on one line instead of pushing the voice chip out
                    // of the row.
                    Text(
                        text = role.name.ifBlank { "未命名角色" },
                        modifier = Modifier.weight(1f, fill = false),
                        color = Color.White,
                        fontSize = 25.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The 8dp gap and the chip appear together, so no stray spacing is left when
                    // the role has no voice name.
                    if (role.voiceName.isNotBlank()) {
                        Spacer(Modifier.width(8.dp))
                        MetaChip(role.voiceName)
                    }
                }
                Spacer(Modifier.height(8.dp))
                // 创建者 chip + 动作栏。
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The creator chip and the spacer below both carry weight 1f, so a long
                    // creator name can take at most half of the width left beside the action bar
                    // before it ellipsizes.
                    CreatorChip(
                        name = role.creatorDisplayName,
                        clickable = role.hasCreator,
                        onClick = onOpenAuthor,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    Spacer(Modifier.weight(1f))
                    // Shares onToggleHistory with the history area, so both controls flip the same
                    // caller-held flag. historyExpanded is passed so the bar can reflect that
                    // flag.
                    RoleFeedActionBar(
                        isLiked = role.isLiked,
                        likeCount = role.likeCount,
                        commentCount = role.commentCount,
                        historyExpanded = historyExpanded,
                        onLike = onLike,
                        onComment = onComment,
                        onToggleHistory = onToggleHistory,
                        onShare = onShare,
                    )
                }
                Spacer(Modifier.height(14.dp))
                // Focusing the input fires onEnsureSession, and the call button fires onTalk.
                // Draft text and sending state come from chat, and the amplitude is passed as a
                // lambda, so the bar reads it itself rather than this page reading it during
                // composition.
                FeedChatBottomBar(
                    draft = chat.draft,
                    sending = chat.sending,
                    transcribing = voiceTranscribing,
                    voiceUnavailable = voiceUnavailable,
                    onDraftChange = onDraftChange,
                    onSend = onSend,
                    onCall = onTalk,
                    onFocus = onEnsureSession,
                    onMore = onMore,
                    onVoicePressStart = onVoicePressStart,
                    onVoicePressEnd = onVoicePressEnd,
                    voiceAmplitude = voiceAmplitude,
                )
            }
        }
    }
}

/** 圆形图标按钮。 */
@Composable
fun CircleActionButton(
    icon: ImageVector,
    contentDescription: String,
    highlighted: Boolean,
    onClick: () -> Unit,
    size: Dp = 46.dp,
    monochrome: Boolean = false,
) {
    // monochrome is checked first, so it wins over highlighted. The single-color lists produce a
    // flat fill, which lets all three branches share the Brush type.
    val bg = when {
        monochrome -> Brush.horizontalGradient(listOf(Color(0xFF1C1C1E), Color(0xFF1C1C1E)))
        highlighted -> Brush.horizontalGradient(listOf(Color(0xFF7C5CFF), Color(0xFFB388FF)))
        else -> Brush.horizontalGradient(listOf(Color.White.copy(alpha = 0.16f), Color.White.copy(alpha = 0.16f)))
    }
    // Remembered so the same interaction source survives recomposition. With indication set to
    // null, a press shows no ripple.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Small buttons get a smaller glyph. With the default size of 46dp the icon is 19dp, and
        // at 40dp or below it is 17dp.
        Icon(icon, contentDescription, Modifier.size(if (size <= 40.dp) 17.dp else 19.dp), Color.White.copy(alpha = 0.95f))
    }
}

/** 简介胶囊：标题行 + 最多两行简介，点击触发 onClick。 */
@Composable
private fun IntroCapsule(text: String, onClick: () -> Unit) {
    // Same pattern as the buttons: a remembered source and no indication, so the whole capsule is
    // tappable without a ripple.
    val interaction = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.10f))
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // The weighted spacer pushes the two fixed labels to opposite edges of the capsule's
        // width.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = "介绍", color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            Text(text = "查看全部 ›", color = Color.White.copy(alpha = 0.80f), fontSize = 11.sp)
        }
        Spacer(Modifier.height(3.dp))
        // The tagline is cut to two lines with an ellipsis; the full text is left to whatever
        // onClick opens.
        Text(
            text = text,
            color = Color.White.copy(alpha = 0.92f),
            fontSize = 13.sp,
            lineHeight = 19.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 开场白气泡：左上尖角，最多三行。 */
@Composable
private fun OpeningBubble(text: String) {
    // Only the top-start corner is tight (4dp), which gives the bubble a pointed corner toward the
    // upper left.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 14.dp, bottomEnd = 14.dp, bottomStart = 14.dp))
            .background(Color.White.copy(alpha = 0.16f))
            .padding(horizontal = 12.dp, vertical = 9.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The text is wrapped in corner quotation marks and truncated after three lines.
        Text(
            text = "「$text」",
            color = Color.White.copy(alpha = 0.95f),
            fontSize = 13.sp,
            lineHeight = 19.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 创建者 chip（@名）：clickable 时带底色并响应点击。 */
@Composable
private fun CreatorChip(
    name: String,
    clickable: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both branches render the same "@name" text. The non-clickable one has no background, padding
    // or click handling and is drawn more faintly.
    if (!clickable) {
        // 不可点击时只显示淡色文字。
        Text(
            text = "@$name",
            modifier = modifier,
            color = Color.White.copy(alpha = 0.70f),
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    } else {
        // Remembered only in the clickable branch. If clickable flips, the composable switches
        // branches, and the source is created anew the next time the chip becomes clickable.
        val interaction = remember { MutableInteractionSource() }
        Text(
            text = "@$name",
            modifier = modifier
                .clip(RoundedCornerShape(999.dp))
                .background(Color.White.copy(alpha = 0.10f))
                .clickable(interactionSource = interaction, indication = null, onClick = onClick)
                .padding(horizontal = 9.dp, vertical = 5.dp),
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 元信息 chip。 */
@Composable
private fun MetaChip(text: String) {
    // A fully rounded, non-interactive pill whose width follows the text plus 8dp of padding on
    // each side.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color.White.copy(alpha = 0.12f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        // Drawn at 10sp, smaller than the name beside it, and with no line limit, so long text
        // relies on the row's other constraints.
        Text(text = text, color = Color.White.copy(alpha = 0.80f), fontSize = 10.sp)
    }
}

/** 胶囊形图标按钮。 */
@Composable
fun FeedIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    highlight: Boolean = false,
) {
    // The highlighted gradient matches CircleActionButton's highlighted state. Otherwise, two
    // equal colors give a flat 30% black fill.
    val bg = if (highlight) {
        Brush.horizontalGradient(listOf(Color(0xFF7C5CFF), Color(0xFFB388FF)))
    } else {
        Brush.horizontalGradient(listOf(Color.Black.copy(alpha = 0.30f), Color.Black.copy(alpha = 0.30f)))
    }
    // Remembered with indication null, so taps give no ripple, as with the other buttons in this
    // file.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The icon size is fixed at 16dp. Together with the 12dp horizontal and 8dp vertical
        // padding, this makes the pill wider than it is tall.
        Icon(icon, contentDescription, Modifier.size(16.dp), Color.White.copy(alpha = 0.95f))
    }
}
