/*
 * Full-screen picker for choosing a friend whose contact card will be shared. It gets a
 * ContactCardPickerModel through rememberScreenModel and collects its friend list, query and
 * loading flag. It filters that list locally by display name or user ID. Tapping a row checks
 * allowShareCard: when it is false a toast is shown and the screen stays. Otherwise the user ID,
 * display name and avatar URL go to onContactSelected, and then this screen is popped.
 */
package com.telravo.app.features.chat.contactcard

import androidx.compose.ui.graphics.Color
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.AsyncImage
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.ui.registerImeTapRegion
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.SearchNormal1

/**
 * Palette used only by this screen; values are ARGB hex.
 */
private val AccentCyan = Color(0xFF4DD9D9)
private val BgColor = Color(0xFFFCFCFD)
private val TextPrimary = Color(0xFF1A1A2E)
private val TextSecondary = Color(0xFF6B7280)
private val TextTertiary = Color(0xFF9CA3AF)
private val SearchBg = Color(0xFFF3F4F6)
private val DividerColor = Color(0xFFF0F0F3)

/**
 * The callback runs before nav.pop(), so the caller receives the selection while this screen is
 * still on the navigator stack.
 */
class ContactCardPickerScreen(
    private val onContactSelected: (
        userID: String,
        nickname: String,
        faceURL: String,
    ) -> Unit,
) : Screen {

    @Composable
    override fun Content() {
        val nav   = cafe.adriel.voyager.navigator.LocalNavigator.currentOrThrow
        val focus = LocalFocusManager.current
        // rememberScreenModel keeps one model per screen instance, so the fetch started in the
        // model's init runs once and not on every recomposition.
        val model   = rememberScreenModel { ContactCardPickerModel() }
        val friends by model.friends.collectAsState()
        val query   by model.searchQuery.collectAsState()
        val loading by model.isLoading.collectAsState()

        // Recomputed only when friends or query change. The query is trimmed and lowercased, then
        // matched as a substring of the lowercased showName or userID; for example, " AB " becomes
        // "ab" and matches showName "Xab". A blank or whitespace-only query returns the full list.
        val filtered =
            remember(friends, query) {
                if (query.isBlank()) friends
                else {
                    val q = query.trim().lowercase()
                    friends.filter {
                        it.showName.lowercase().contains(q) ||
                                it.userID.lowercase().contains(q)
                    }
                }
            }

        Column(
            Modifier
                .fillMaxSize()
                .background(BgColor)
                .statusBarsPadding()
                .clearFocusOnTap(focus),
        ) {
            // ── Header ──────────────────────────────────────────────────
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Going back this way never calls onContactSelected, so nothing is selected.
                Icon(
                    imageVector        = Iconsax.Outline.ArrowLeft2,
                    contentDescription = "返回",
                    modifier           = Modifier.size(24.dp).clickable { nav.pop() },
                    tint               = TextPrimary,
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    "选择名片",
                    color      = TextPrimary,
                    fontSize   = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // ── 搜索栏 ──────────────────────────────────────────────────
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .height(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(SearchBg)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector        = Iconsax.Outline.SearchNormal1,
                    contentDescription = "搜索",
                    modifier           = Modifier.size(18.dp),
                    tint               = TextTertiary,
                )
                Spacer(Modifier.width(8.dp))
                // The field reads query from the model and writes back through updateQuery, so the
                // model's StateFlow holds the only copy of the text. In decorationBox the
                // placeholder shows only while query is empty, and inner() must still be called so
                // the editable text and cursor are drawn.
                BasicTextField(
                    value         = query,
                    onValueChange = { model.updateQuery(it) },
                    modifier      = Modifier.weight(1f).registerImeTapRegion(),
                    textStyle     = TextStyle(color = TextPrimary, fontSize = 14.sp),
                    singleLine    = true,
                    cursorBrush   = SolidColor(AccentCyan),
                    decorationBox = { inner ->
                        if (query.isEmpty()) Text("搜索好友", color = TextTertiary, fontSize = 14.sp)
                        inner()
                    },
                )
            }

            // ── 好友列表 ─────────────────────────────────────────────────
            Box(modifier = Modifier.weight(1f)) {
                // Branch order matters. The spinner shows only while loading with no friends yet.
                // The not-found message shows only for a non-blank query with no matches. Every
                // other case, including an empty list after a finished or failed load, falls
                // through to the LazyColumn, which then shows only the bottom spacer.
                when {
                    loading && friends.isEmpty() -> CircularProgressIndicator(
                        modifier    = Modifier.align(Alignment.Center).size(28.dp),
                        color       = AccentCyan,
                        strokeWidth = 2.5.dp,
                    )
                    filtered.isEmpty() && query.isNotBlank() -> Text(
                        "没有找到 \"$query\" 相关好友",
                        modifier  = Modifier.align(Alignment.Center),
                        color     = TextTertiary,
                        fontSize  = 14.sp,
                    )
                    else -> LazyColumn(
                        modifier       = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    ) {
                        // userID is the item key, so user IDs must be unique across the list,
                        // because LazyColumn requires distinct keys.
                        items(filtered, key = { it.userID }) { item ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Rows stay tappable even when sharing is off. The check
                                        // runs on tap and returns early after the toast, so the
                                        // callback and pop are skipped.
                                        if (!item.allowShareCard) {
                                            AppToast.show("该用户名片开关未开启，无法分享")
                                            return@clickable
                                        }
                                        // showName is passed as is; the row title below
                                        // substitutes userID when showName is blank, but this
                                        // callback does not.
                                        onContactSelected(item.userID, item.showName, item.faceURL)
                                        nav.pop()
                                    }
                                    .padding(vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // 头像
                                Box(
                                    Modifier
                                        .size(44.dp)
                                        .clip(CircleShape)
                                        .background(Color(0xFFE5E7EB)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // With no avatar URL the circle shows the first character of
                                    // showName, or "?" when showName is empty.
                                    if (item.faceURL.isNotBlank()) {
                                        AsyncImage(
                                            model              = item.faceURL,
                                            contentDescription = null,
                                            modifier           = Modifier.fillMaxSize(),
                                            contentScale       = ContentScale.Crop,
                                        )
                                    } else {
                                        Text(
                                            item.showName.firstOrNull()?.toString() ?: "?",
                                            color      = TextSecondary,
                                            fontSize   = 18.sp,
                                            fontWeight = FontWeight.Bold,
                                        )
                                    }
                                }
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        text       = item.showName.ifBlank { item.userID },
                                        color      = TextPrimary,
                                        fontSize   = 15.sp,
                                        fontWeight = FontWeight.Medium,
                                        maxLines   = 1,
                                        overflow   = TextOverflow.Ellipsis,
                                    )
                                    // The remark line appears only when the remark is non-blank.
                                    if (item.remark.isNotBlank()) {
                                        Text(
                                            text     = "备注: ${item.remark}",
                                            color    = TextTertiary,
                                            fontSize = 12.sp,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                }
                            }
                            // A 0.5 dp divider is drawn after every row, including the last.
                            Spacer(Modifier.fillMaxWidth().height(0.5.dp).background(DividerColor))
                        }
                        // Adds 80 dp of empty space after the final row.
                        item { Spacer(Modifier.height(80.dp)) }
                    }
                }
            }
        }
    }
}
