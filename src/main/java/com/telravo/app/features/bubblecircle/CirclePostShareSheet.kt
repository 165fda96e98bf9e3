/*
 * Builds a share panel for one circle post: a fading scrim and a bottom panel that slides up, both
 * drawn inside a full-size Box and driven by one visibility flag. A CirclePostShareSheetModel,
 * remembered per post id, supplies the recent chat targets, the key of the send in progress and
 * the loading state. Tapping a recent target sends through that model. The direct-message and
 * group actions open a full-screen ShareProductPickerBody dialog, whose sender goes through
 * CirclePostShareSender and calls markShared on success. Boost, bid and report hide the panel,
 * then call the caller's callbacks. Action icons come from CircleShareIconSettings URLs when those
 * are usable, and otherwise fall back to bundled Iconsax vectors.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.api.model.CircleShareIconSettings
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.chat.productshare.ShareProductPickerBody
import com.telravo.app.features.chat.productshare.ShareProductResult
import com.telravo.app.features.chat.productshare.ShareProductScreenModel
import com.telravo.app.features.chat.productshare.ShareSectionFilter
import com.telravo.app.features.chat.productshare.ShareTarget
import com.telravo.app.features.contacts.widgets.ContactColors
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.add
import io.github.rabehx.iconsax.outline.closeCircle
import io.github.rabehx.iconsax.outline.crown1
import io.github.rabehx.iconsax.outline.flag
import io.github.rabehx.iconsax.outline.flash
import io.github.rabehx.iconsax.outline.message
import io.github.rabehx.iconsax.outline.profile2User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 帖子分享面板：自绘顶部拖动条、"分享给"标题和关闭按钮、
 * 最近联系人横向滚动，以及圆形图标下的文字操作。
 */
@Composable
fun CirclePostShareSheet(
    post: CirclePostItem,
    isOwnPost: Boolean,
    imReady: Boolean,
    boostEnabled: Boolean = true,
    bidEnabled: Boolean = true,
    shareIcons: CircleShareIconSettings = CircleShareIconSettings(),
    hostScope: CoroutineScope,
    onDismiss: () -> Unit,
    onBoost: () -> Unit,
    onBid: () -> Unit,
    onReport: () -> Unit,
    onOpenAllTargets: () -> Unit,
) {
    // This scope runs the dismiss callbacks. It is separate from hostScope, which goes only to the
    // model.
    val scope = rememberCoroutineScope()
    // Keyed on post.id, so showing the sheet for a different post builds a fresh model with empty
    // recents and send state. Recomposition for the same post keeps the existing model.
    val model = remember(post.id) {
        CirclePostShareSheetModel(post, hostScope)
    }
    var isVisible by remember { mutableStateOf(false) }
    // A null value means no picker dialog is shown. FRIEND or GROUP opens the full-screen picker
    // restricted to that section, and setting it back to null closes the picker.
    var filter by remember { mutableStateOf<ShareSectionFilter?>(null) }

    // Keyed on Unit, so this runs once per entry into composition. isVisible starts false and
    // flips here so both AnimatedVisibility blocks play their enter transition. Recents load
    // whenever the model changes or imReady becomes true.
    LaunchedEffect(Unit) {
        isVisible = true
    }
    LaunchedEffect(model, imReady) {
        if (imReady) model.loadRecents()
    }

    // Clears isVisible so both AnimatedVisibility blocks start their 300 ms exit, then calls
    // onDismiss from a coroutine. Nothing here waits for the animation to finish first.
    fun animateDismiss() {
        isVisible = false
        scope.launch { onDismiss() }
    }

    // Same as animateDismiss, but runs action right after onDismiss in the same coroutine, so the
    // caller always sees the dismissal before the boost, bid or report callback.
    fun animateDismissThen(action: () -> Unit) {
        isVisible = false
        scope.launch {
            onDismiss()
            action()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AnimatedVisibility(
            visible = isVisible,
            enter = fadeIn(animationSpec = tween(300)),
            exit = fadeOut(animationSpec = tween(300)),
        ) {
            // The full-screen scrim sits under the panel in the Box. Any tap on it, with no
            // ripple, hides the sheet.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(ShareSheetColors.scrim)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { animateDismiss() },
                    ),
            )
        }

        // The lambda returns the full height as the slide offset, so the panel starts and ends
        // completely below its bottom-aligned position.
        AnimatedVisibility(
            visible = isVisible,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(animationSpec = tween(300)) { it },
            exit = slideOutVertically(animationSpec = tween(300)) { it },
        ) {
            // The empty clickable claims taps that land on the panel itself, so they are not
            // passed on to the scrim underneath and do not dismiss the sheet.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                    .background(ShareSheetColors.panel)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {},
                    )
                    .navigationBarsPadding()
                    .padding(bottom = 12.dp),
            ) {
                // A decorative drag handle; it has no gesture attached.
                Box(
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .align(Alignment.CenterHorizontally)
                        .width(36.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color(0xFFE0E0E0)),
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, end = 14.dp, top = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "分享给",
                        modifier = Modifier.weight(1f),
                        color = ShareSheetColors.title,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The close button goes through the same animated dismissal as a tap on the
                    // scrim.
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .clickable { animateDismiss() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Iconsax.Outline.closeCircle,
                            contentDescription = "关闭",
                            modifier = Modifier.size(24.dp),
                            tint = ShareSheetColors.closeIcon,
                        )
                    }
                }

                // The recent-target row is left out entirely until IM is ready, which matches the
                // LaunchedEffect that only loads recents in that state.
                if (imReady) {
                    Spacer(modifier = Modifier.height(10.dp))
                    LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        val recents = model.recents
                        // Items are keyed by target.key, so each row keeps its identity as the
                        // list updates. While any send is running, sendingKey is non-null: every
                        // item is disabled and only the matching one shows the spinner. A
                        // successful share callback from the model closes the sheet.
                        items(recents, key = { it.key }) { target ->
                            RecentTargetItem(
                                target = target,
                                isSending = model.sendingKey == target.key,
                                enabled = model.sendingKey == null,
                                onClick = { model.shareTo(target) { animateDismiss() } },
                            )
                        }
                        // Three skeleton slots appear only while loading with nothing loaded yet.
                        // Once any recents exist, later reloads show the real items without
                        // placeholders.
                        if (model.isLoading && model.recents.isEmpty()) {
                            items(3) { index -> RecentPlaceholder(index) }
                        }
                        // The fixed key keeps this trailing entry distinct from the target keys,
                        // so it is always the last item in the row.
                        item(key = "__all_targets__") {
                            AllTargetsItem(onClick = onOpenAllTargets)
                        }
                    }
                }

                Spacer(modifier = Modifier.height(18.dp))

                // Visible actions depend on the flags. An own post shows boost and bid (each if
                // enabled) plus message and group. Another user's post shows boost if enabled plus
                // message, group and report. So two to four items appear, evenly spaced.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    if (boostEnabled) {
                        ShareActionItem(
                            icon = Iconsax.Outline.flash,
                            label = "助力",
                            onClick = { animateDismissThen(onBoost) },
                            iconUrl = shareIcons.boost.validIconUrl(),
                        )
                    }
                    if (isOwnPost && bidEnabled) {
                        ShareActionItem(
                            icon = Iconsax.Outline.crown1,
                            label = "置顶",
                            onClick = { animateDismissThen(onBid) },
                            iconUrl = shareIcons.bid.validIconUrl(),
                        )
                    }
                    // Message and group do not hide the sheet. When IM is ready they open the
                    // picker dialog on top of it; otherwise they only show a toast and nothing
                    // else changes.
                    ShareActionItem(
                        icon = Iconsax.Outline.message,
                        label = "私信",
                        onClick = { if (imReady) filter = ShareSectionFilter.FRIEND else AppToast.show("聊天服务未就绪，请稍后再试") },
                        iconUrl = shareIcons.dm.validIconUrl(),
                    )
                    ShareActionItem(
                        icon = Iconsax.Outline.profile2User,
                        label = "群聊",
                        onClick = { if (imReady) filter = ShareSectionFilter.GROUP else AppToast.show("聊天服务未就绪，请稍后再试") },
                        iconUrl = shareIcons.group.validIconUrl(),
                    )
                    if (!isOwnPost) {
                        ShareActionItem(
                            icon = Iconsax.Outline.flag,
                            label = "举报",
                            onClick = { animateDismissThen(onReport) },
                            iconUrl = shareIcons.report.validIconUrl(),
                        )
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))

                // Two fixed dots with the first always active; no paging state drives them.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PageDot(active = true)
                    Spacer(modifier = Modifier.width(6.dp))
                    PageDot(active = false)
                }
            }
        }
    }

    // The picker is composed only while filter is non-null. When filter goes back to null, the
    // picker leaves composition and its pickerScope is cancelled along with it.
    filter?.let { currentFilter ->
        val pickerScope = rememberCoroutineScope()
        // Keyed on both post and section, so switching between friend and group builds a new
        // picker model instead of reusing one filtered for the other section.
        val pickerModel = remember(post.id, currentFilter) {
            // The custom sender fills recvID for a person and groupID for a group, chosen by
            // target.isGroup. It returns the send result to the picker and marks the post shared
            // only when that result is true.
            ShareProductScreenModel(
                customSender = { target ->
                    val ok = CirclePostShareSender.sendTo(
                        post = post,
                        recvID = if (target.isGroup) "" else target.userID,
                        groupID = if (target.isGroup) target.groupID else "",
                    )
                    if (ok) model.markShared()
                    ok
                },
                sectionFilter = currentFilter,
                scope = pickerScope,
            )
        }

        // Turning off the platform default width lets the white Box fill the whole window, so the
        // picker covers the sheet. A back press or outside dismiss only clears filter and leaves
        // the share sheet open.
        Dialog(
            onDismissRequest = { filter = null },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White),
            ) {
                // Only a Success result closes both the picker and the sheet. Any other result
                // keeps the picker open so the user can try again or close it.
                ShareProductPickerBody(
                    screenModel = pickerModel,
                    title = if (currentFilter == ShareSectionFilter.GROUP) "选择群聊" else "选择好友",
                    onClose = { filter = null },
                    onResult = { result ->
                        if (result is ShareProductResult.Success) {
                            filter = null
                            animateDismiss()
                        }
                    },
                    sectionFilter = currentFilter,
                )
            }
        }
    }
}

/**
 * One tappable cell in the recents row, 64 dp wide. The name is cut to one ellipsized line so long
 * names keep every cell the same height.
 */
@Composable
internal fun RecentTargetItem(
    target: ShareTarget,
    isSending: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // With enabled false the click is ignored entirely, which is how the sheet blocks a second
    // send while one is in progress.
    Column(
        modifier = Modifier
            .width(64.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(modifier = Modifier.size(56.dp)) {
            ShareAvatar(
                target = target,
                modifier = Modifier.fillMaxSize(),
            )
            // The dark overlay and spinner are drawn over the avatar inside the same 56 dp circle,
            // so the layout does not shift while sending.
            if (isSending) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .background(ShareSheetColors.sendingScrim),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = target.showName,
            modifier = Modifier.fillMaxWidth(),
            color = ShareSheetColors.label,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun RecentPlaceholder(index: Int) {
    // Matches the size of RecentTargetItem, a 56 dp circle and a short bar, so swapping the
    // placeholders for real items keeps the row height.
    Column(
        modifier = Modifier
            .width(64.dp)
            .padding(vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(ShareSheetColors.avatarPlaceholder),
        )
        Spacer(modifier = Modifier.height(6.dp))
        Box(
            modifier = Modifier
                .size(width = 34.dp, height = 8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(ShareSheetColors.avatarPlaceholder),
        )
    }
}

@Composable
private fun AllTargetsItem(onClick: () -> Unit) {
    // The trailing entry of the recent row. It hands the tap straight to onOpenAllTargets without
    // hiding the sheet.
    Column(
        modifier = Modifier
            .width(64.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(ShareSheetColors.actionCircle),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Iconsax.Outline.add,
                contentDescription = "全部好友",
                modifier = Modifier.size(24.dp),
                tint = ShareSheetColors.actionIcon,
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "全部好友",
            modifier = Modifier.fillMaxWidth(),
            color = ShareSheetColors.label,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

@Composable
private fun ShareActionItem(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    iconUrl: String? = null,
) {
    // A 48 dp round action button with a 12 sp label, used for every item in the action row.
    Column(
        modifier = Modifier
            .width(64.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(ShareSheetColors.actionCircle),
            contentAlignment = Alignment.Center,
        ) {
            // Keyed on iconUrl, so a changed URL clears an earlier failure and gets one more load
            // attempt.
            var loadFailed by remember(iconUrl) { mutableStateOf(false) }
            // 有图标 URL 且未加载失败时显示网络图标，否则降级到默认 Iconsax。
            if (iconUrl != null && !loadFailed) {
                AsyncImage(
                    model = iconUrl,
                    contentDescription = label,
                    modifier = Modifier.size(22.dp),
                    onError = { loadFailed = true },
                )
            } else {
                Icon(
                    imageVector = icon,
                    contentDescription = label,
                    modifier = Modifier.size(22.dp),
                    tint = ShareSheetColors.actionIcon,
                )
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(),
            color = ShareSheetColors.label,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

@Composable
private fun ShareAvatar(target: ShareTarget, modifier: Modifier) {
    // A non-blank faceURL is loaded as a circular, center-cropped image. Otherwise a gradient
    // circle is drawn.
    if (target.faceURL.isNotBlank()) {
        AsyncImage(
            model = target.faceURL,
            contentDescription = target.showName,
            modifier = modifier.clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        // The gradient colours come from showName, so the same name always gets the same pair of
        // colours.
        val (c1, c2) = ContactColors.avatarGradientFor(target.showName)
        Box(
            modifier = modifier
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(c1, c2))),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = if (target.isGroup) "群" else target.showName.take(1),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// 仅 http(s) 开头的字符串才当作图标 URL 使用。
private fun String?.validIconUrl(): String? {
    val trimmed = this?.trim().orEmpty()
    return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed else null
}

@Composable
private fun PageDot(active: Boolean) {
    // A 5 dp circle coloured by active; the only callers are the two fixed dots under the action
    // row.
    Box(
        modifier = Modifier
            .size(5.dp)
            .clip(CircleShape)
            .background(if (active) ShareSheetColors.dotActive else ShareSheetColors.dotInactive),
    )
}

private const val SHARE_SHEET_RECENT_LIMIT = 10
