/*
 * Shows a contacts screen with a white header (back button, title, search icon and a scrollable
 * row of four tabs) above a content area that renders one of four tab bodies. The selected tab
 * index lives in a top-level state object: the tab row and the content both read it, and a tab
 * click writes it. Because that state is top-level, it survives leaving and re-entering the
 * screen. Scroll positions for the blacklist and group tabs come from a top-level map keyed by tab
 * index, and the three screen models come from Voyager's rememberScreenModel, so switching tabs
 * reuses them.
 */
package com.telravo.app.features.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.theme.AppTheme
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.features.contacts.group.GroupListScreenModel
import com.telravo.app.features.contacts.group.GroupsTabContent

/**
 * 通讯录屏幕（Voyager 导航版）。
 *
 * 包含通讯录、黑名单、群聊、帐号通知四个 Tab。
 */
class ContactsScreen : Screen {

    /**
     * Reading currentPage.value during composition subscribes this content to the shared state, so
     * a write from the tab row recomposes both the header and the body.
     */
    @Composable
    override fun Content() {
        // currentOrThrow throws if this screen is not hosted inside a Voyager Navigator; the back
        // button uses this navigator to pop the screen.
        val navigator = LocalNavigator.currentOrThrow

        // 当前激活的 Tab：0 通讯录 / 1 黑名单 / 2 群聊 / 3 帐号通知
        val currentPage = contactsScreenCurrentPage

        // 各 Tab ScreenModel：跨 Tab 切换保留，不重新初始化
        val contactsModel       = rememberScreenModel { ContactsScreenModel() }
        val blacklistModel      = rememberScreenModel { BlacklistScreenModel() }
        // All three models are created on the first composition, even for tabs that are never
        // opened; the account notification tab has no model here.
        val groupListModel      = rememberScreenModel { GroupListScreenModel() }

        // 点击页面空白区域（非 Button/TextField）时清除焦点，收起软键盘
        val focusManager = LocalFocusManager.current

        MaterialTheme {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppTheme.ConversationList.background)
                    .clearFocusOnTap(focusManager)
                    // 背景装饰光斑
                    .drawBehind {
                        // Each entry is a function that takes the current width and height and
                        // returns a brush, drawn as a full rectangle in list order, so later
                        // brushes paint over earlier ones. Because drawBehind comes before
                        // systemBarsPadding, the decoration also covers the area under the system
                        // bars while the content stays inset.
                        AppTheme.Ambient.decorBrushes.forEach { brush ->
                            drawRect(brush = brush(size.width, size.height))
                        }
                    }
                    // 跳过系统栏高度
                    .systemBarsPadding(),
                contentAlignment = Alignment.TopStart
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    // TopBar 与 TabRow 合并为 Column，白底并带浅阴影
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.White)
                            .shadow(
                                elevation    = 1.dp,
                                ambientColor = Color.Black.copy(alpha = 0.04f),
                                spotColor    = Color.Black.copy(alpha = 0.04f)
                            )
                    ) {
                        ContactsTopBar(
                            currentPage = currentPage.value,
                            onBack      = { navigator.pop() },
                            onPageChange = { currentPage.value = it }
                        )
                    }

                    // Tab 内容区：根据 currentPage 切换
                    Box(
                        modifier         = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Only 0 to 3 map to content, and any other value would leave this area
                        // empty. The indicator in the tab row indexes tabPositions with the same
                        // value, though, so the index has to stay within the four tabs.
                        when (currentPage.value) {
                            // The contacts tab gets no list state from the shared map, so its
                            // scroll position is whatever ContactsPageContent keeps by itself.
                            0 -> ContactsPageContent(contactsModel)

                            // 黑名单：独立 ScreenModel，列表状态按 Tab 索引保持
                            1 -> BlacklistTabContent(
                                screenModel = blacklistModel,
                                modifier  = Modifier.fillMaxSize(),
                                persistentListState = contactsScreenListStateFor(1)
                            )

                            // 群聊
                            2 -> GroupsTabContent(
                                screenModel = groupListModel,
                                modifier  = Modifier.fillMaxSize(),
                                persistentListState = contactsScreenListStateFor(2)
                            )

                            // 帐号通知
                            3 -> NotificationAccountsTabContent()
                        }
                    }
                }
            }
        }
    }
}

// ============================================================
//  Tab 辅助函数
// ============================================================

/**
 * 按 Tab 索引保持对应 LazyListState，
 * 切换 Tab 时各列表的滚动位置互不干扰。
 */
private val contactsScreenListStateSlots = mutableStateMapOf<Int, LazyListState>()
/**
 * getOrPut creates a new LazyListState the first time a key is requested and returns that same
 * instance afterwards. For example, keys 1 and 2 each get their own state, so scrolling the
 * blacklist leaves the group list where it was. The map is top-level, so its entries outlive the
 * screen and are never removed.
 */
private fun contactsScreenListStateFor(key: Int): LazyListState =
    contactsScreenListStateSlots.getOrPut(key) { LazyListState() }

// ============================================================
//  TopBar
// ============================================================

/**
 * Tab 状态在页面级共享，Tab 切换及重新进入页面时保持。
 */
private val contactsScreenCurrentPage = mutableStateOf(0)

/** Tab 标签（固定 4 个，顺序与 Tab 索引一一对应） */
private val CONTACTS_TAB_TITLES = listOf("通讯录", "黑名单", "群聊", "帐号通知")

/**
 * Stateless header: it displays currentPage and reports clicks through the two callbacks, leaving
 * the caller to own and update the selected index.
 */
@Composable
private fun ContactsTopBar(
    currentPage: Int,
    onBack: () -> Unit,
    onPageChange: (Int) -> Unit
) {
    // currentPage must be a valid index into the four titles, because the indicator reads
    // tabPositions[currentPage] directly.
    Column(modifier = Modifier.fillMaxWidth()) {
        // The title's weight(1f) takes all remaining width, which pushes the search icon to the
        // far end of this row of at least 48dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector        = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回"
                )
            }
            Text(
                text      = "通讯录",
                style     = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Medium,
                modifier   = Modifier.weight(1f)
            )
            IconButton(onClick = { /* TODO: 搜索交互 */ }) {
                Icon(
                    imageVector        = Icons.Outlined.Search,
                    contentDescription = "搜索"
                )
            }
        }

        // Tab 横向滚动，Tab 数量增加时无需改造
        ScrollableTabRow(
            selectedTabIndex     = currentPage,
            edgePadding          = 4.dp,
            containerColor       = Color.Transparent,
            contentColor         = MaterialTheme.colorScheme.primary,
            modifier             = Modifier.fillMaxWidth(),
            indicator            = { tabPositions ->
                TabRowDefaults.SecondaryIndicator(
                    modifier = Modifier.tabIndicatorOffset(tabPositions[currentPage])
                )
            }
        ) {
            // A title's position in the list is its tab index, so the order must match the when
            // branches in Content. Clicking a tab passes its index up; for example, tapping the
            // third title sends 2 and shows the group tab.
            CONTACTS_TAB_TITLES.forEachIndexed { index, title ->
                Tab(
                    selected = index == currentPage,
                    onClick  = { onPageChange(index) },
                    text     = { Text(text = title) }
                )
            }
        }
    }
}
