/*
 * Builds the contacts tab and the notification-accounts tab. ContactsTabContent creates a
 * ContactsScreenModel, releases it when leaving composition and hands it to ContactsPageContent.
 * ContactsPageContent collects the friend list and the search query, then filters, groups and lays
 * them out. It also works out where each section header sits in the list, so the letter index bar
 * can scroll to it. NotificationAccountsTabContent loads its accounts once and lists them, with
 * each account drawn by NotificationAccountRow.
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.AsyncImage
import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.model.NotificationAccountInfo
import com.telravo.app.features.contacts.widgets.ContactColors
import com.telravo.app.features.contacts.widgets.ContactsHeader
import com.telravo.app.features.contacts.widgets.ContactsIndexBar
import com.telravo.app.features.contacts.widgets.ContactsSearchBar
import com.telravo.app.features.contacts.widgets.ContactsSectionHeader
import kotlinx.coroutines.launch

/** 首页「好友」Tab：标题栏 + 通讯录列表 */
@Composable
fun ContactsTabContent() {
    // Remembered with no keys, so one model lives as long as this composable. The DisposableEffect
    // calls onDispose when it leaves composition.
    val model = remember { ContactsScreenModel() }
    DisposableEffect(model) { onDispose { model.onDispose() } }
    val friends by model.friends.collectAsState()
    Column(Modifier.fillMaxSize()) {
        // The header count is the full friend list, not the filtered one.
        ContactsHeader(friends.size)
        ContactsPageContent(model)
    }
}

/** 通讯录列表：搜索框 + 按首字母分组的好友 + 右侧索引条 */
@Composable
internal fun ContactsPageContent(model: ContactsScreenModel) {
    val friends by model.friends.collectAsState()
    val query by model.searchQuery.collectAsState()
    val navigator = LocalNavigator.currentOrThrow
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Matching is a case-insensitive substring test on showName, remark or userID after trimming.
    // The query " Ann " becomes "ann" and matches the remark "Anna". An empty query returns the
    // friends list unchanged.
    val filtered = remember(friends, query) {
        val needle = query.trim().lowercase()
        if (needle.isEmpty()) friends
        else friends.filter {
            it.showName.lowercase().contains(needle) || it.remark.lowercase().contains(needle) ||
                it.userID.lowercase().contains(needle)
        }
    }
    // friends 已按分组排好序，groupBy 保持顺序
    val sections = remember(filtered) { filtered.groupBy { it.section } }
    // 每个分组标题在列表中的位置（0 为搜索框）
    val letterToIndex = remember(sections) {
        // The count starts at 1, after the search bar, and each section moves it on by its header
        // plus its rows. Sections A with 2 friends and B with 3 give A→1 and B→4. The empty hint
        // appears only when there are no sections, so it never shifts these values.
        var idx = 1
        sections.mapValues { (_, list) -> idx.also { idx += 1 + list.size } }
    }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize(), state = listState) {
            // The search field gets the total friend count, whatever the current filter.
            item(key = "__search__") { ContactsSearchBar(query, model::updateQuery, friends.size) }
            if (filtered.isEmpty()) item(key = "__empty__", content = ComposableSingletonsContactsScreenKt.emptyContactsHint)
            // Item keys are built from the letter and userID, so rows keep their identity as the
            // filter changes.
            sections.forEach { (letter, sectionContacts) ->
                item(key = "sec_$letter") { ContactsSectionHeader(letter) }
                items(sectionContacts.size, key = { "c_${sectionContacts[it].userID}" }) { index ->
                    ContactsPageItemContent(this, index, sectionContacts, sectionContacts, navigator)
                }
            }
            // A trailing spacer is the last item, so the final rows can be scrolled into view.
            item(key = "__pad__", content = ComposableSingletonsContactsScreenKt.contactsBottomSpacer)
        }
        // The index bar shows only while the query is blank and at least one section exists.
        if (query.isBlank() && sections.isNotEmpty()) {
            // A letter missing from letterToIndex is ignored. Otherwise the scroll runs in a
            // coroutine from scope, because scrollToContactItem is launched rather than called
            // inline.
            ContactsIndexBar(
                letters = sections.keys.toList(),
                onLetterSelected = { letter ->
                    letterToIndex[letter]?.let { scope.launch { scrollToContactItem(listState, it) } }
                },
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 4.dp),
            )
        }
    }
}

/** 「帐号通知」Tab：官方系统号列表，点击进入会话 */
@Composable
internal fun NotificationAccountsTabContent() {
    val navigator = LocalNavigator.currentOrThrow
    val scope = rememberCoroutineScope()
    val accounts = remember { mutableStateOf<List<NotificationAccountInfo>>(emptyList()) }
    // Fetched once each time this composable enters composition. Until the fetch returns, the list
    // holds only the bottom spacer.
    LaunchedEffect(Unit) { accounts.value = AppConfigApi.getNotificationAccounts() }
    val items = accounts.value
    LazyColumn(Modifier.fillMaxSize()) {
        // Rows are keyed by userID.
        items(items.size, key = { items[it].userID }) { index ->
            NotificationItemContent(this, index, items, scope, navigator, accounts)
        }
        item(content = ComposableSingletonsContactsScreenKt.notificationAccountsBottomSpacer)
    }
}

/** 系统号行：头像 + 昵称 */
@Composable
internal fun NotificationAccountRow(account: NotificationAccountInfo, showDivider: Boolean, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().background(ContactColors.cardBg)) {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AsyncImage(
                model = account.faceURL,
                contentDescription = account.nickname,
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(ContactColors.sectionBg),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                account.nickname.ifBlank { account.userID },
                color = ContactColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        if (showDivider) {
            // The 72 dp indent is the 16 dp padding plus the 44 dp avatar plus the 12 dp gap, so
            // the divider starts under the name.
            Box(Modifier.fillMaxWidth().padding(start = 72.dp).height(0.5.dp).background(ContactColors.rowDivider))
        }
    }
}
