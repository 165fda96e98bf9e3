/*
 * Shows the blacklist tab by collecting the screen model's items and loading flag and choosing one
 * of three states: a spinner, an empty hint, or a lazy list of rows. Tapping a row pushes the
 * friend profile screen. Tapping a row's unblock button only stores that user's id in local state.
 * While that id is set, a confirmation dialog shows, and only confirming it calls
 * screenModel.unblock. Each row draws either the portrait or a gradient circle with the nickname's
 * first character, then the name, the unblock button and an optional divider.
 */
package com.telravo.app.features.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.AsyncImage
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.contacts.widgets.ContactColors
import com.telravo.app.features.profile.FriendProfileScreen

/**
 * 黑名单 Tab 内容。
 */
@Composable
fun BlacklistTabContent(
    screenModel: BlacklistScreenModel,
    modifier: Modifier = Modifier,
    persistentListState: LazyListState? = null,
) {
    val blacklistItems by screenModel.items.collectAsState()
    val isLoading by screenModel.isLoading.collectAsState()
    val navigator = LocalNavigator.currentOrThrow
    // The id of the user waiting for unblock confirmation; null means no dialog is shown. It is
    // remembered only in this composition, so a pending confirmation is lost when the tab leaves
    // composition.
    var confirmUnblockId by remember { mutableStateOf<String?>(null) }

    // A state passed in by the caller keeps the scroll position beyond this composable; without
    // one, the position is held locally and reset when this leaves composition.
    val listState = persistentListState ?: rememberLazyListState()

    Box(modifier = modifier.fillMaxSize()) {
        when {
            // The spinner shows only while loading with nothing to display, so a refresh over
            // existing items keeps the list visible. This branch must come before the isEmpty
            // check, or the first load would show the empty hint instead.
            isLoading && blacklistItems.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = Color(0xFFE92817),
                    )
                }
            }
            blacklistItems.isEmpty() -> BlacklistEmptyHint()
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
            ) {
                // Keys must be unique within a LazyColumn, so two items with the same userID would
                // clash; the "b_" prefix keeps row keys apart from the trailing "__pad__" key.
                items(blacklistItems, key = { "b_${it.userID}" }) { ui ->
                    val isLast = blacklistItems.last().userID == ui.userID
                    // The divider is hidden only for the row whose userID matches the last item's.
                    // last() cannot fail here because this branch runs only when the list is
                    // non-empty.
                    BlacklistItemRow(
                        ui = ui,
                        showDivider = !isLast,
                        onClick = {
                            navigator.push(FriendProfileScreen(ui.userID, ui.nickname, ui.portrait))
                        },
                        onUnblock = { confirmUnblockId = ui.userID },
                    )
                }
                // A trailing spacer item with a fixed key, added after all rows.
                item(key = "__pad__", content = ComposableSingletonsBlacklistTabContentKt.blacklistBottomSpacer)
            }
        }
    }

    // The name is looked up again by id on every recomposition. If the user has already left the
    // list, the name is empty and the generic wording is used; for example, nickname "Ann" yields
    // a message naming 「Ann」.
    confirmUnblockId?.let { uid ->
        val name = blacklistItems.firstOrNull { it.userID == uid }?.nickname.orEmpty()
        val content = if (name.isNotBlank()) "确定将「$name」移出黑名单吗？移出后对方可重新给你发消息。"
        else "确定将该好友移出黑名单吗？移出后对方可重新给你发消息。"
        IosConfirmDialog(
            title = "取消拉黑",
            content = content,
            confirmColor = Color(0xFFE53935),
            onConfirm = { confirmUnblockId = null; screenModel.unblock(uid) },
            onDismiss = { confirmUnblockId = null },
        )
    }
}

/** 黑名单条目行。仅保留"取消拉黑"按钮。 */
@androidx.compose.runtime.Composable
private fun BlacklistItemRow(
    ui: BlacklistItemUI,
    showDivider: Boolean = true,
    onClick: () -> Unit,
    onUnblock: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().background(ContactColors.cardBg)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar box is fixed at 42dp; a blank portrait URL switches to the gradient
            // initial instead of loading an image.
            Box(modifier = Modifier.size(42.dp)) {
                if (ui.portrait.isNotBlank()) {
                    AsyncImage(
                        model = ui.portrait, contentDescription = ui.nickname,
                        modifier = Modifier.fillMaxSize().clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    val grad = ContactColors.avatarGradientFor(ui.nickname)
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape)
                            .background(Brush.linearGradient(listOf(grad.first, grad.second))),
                        contentAlignment = Alignment.Center,
                    ) {
                        // take(1) on an empty nickname yields "", so the circle is drawn with no
                        // letter.
                        Text(text = ui.nickname.take(1), color = ContactColors.avatarText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            // A blank nickname falls back to the userID. weight(1f) gives the name all the width
            // left over, so the button stays at the right edge and long names are cut to one line
            // with an ellipsis.
            Text(
                text = ui.nickname.ifBlank { ui.userID },
                modifier = Modifier.weight(1f),
                color = ContactColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(12.dp))
            // The button has its own clickable, so a tap on it runs onUnblock and not the row's
            // onClick navigation.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(ContactColors.activeIndexBg)
                    .clickable(onClick = onUnblock)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("取消拉黑", color = ContactColors.activeIndex, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // 分隔线从头像右侧开始：16 padding + 42 avatar + 12 spacing = 70dp
        if (showDivider) {
            Box(
                modifier = Modifier.fillMaxWidth().padding(start = 70.dp).height(0.5.dp)
                    .background(ContactColors.rowDivider),
            )
        }
    }
}

@Composable
private fun BlacklistEmptyHint() {
    // Fills the tab and centres the text, so the hint sits in the middle of the empty area.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = "暂无拉黑好友", color = ContactColors.textTertiary, fontSize = 13.sp)
    }
}
