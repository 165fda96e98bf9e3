/*
 * Shows a screen for picking the friends and conversations that one message or a batch of messages
 * will be forwarded to. A screen model is built once from the source data and supplies state
 * flows. The screen collects those flows and derives filtered lists locally. It then draws a
 * search bar, a tab bar, a preview of what is forwarded, the current selection and a list whose
 * content depends on the active tab and on whether a query is typed. The bottom bar's send button
 * hands the whole selection to the model, and a LaunchedEffect reacts to each new forward result.
 */
package com.telravo.app.features.forward

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.features.chat.ForwardBatchData

/**
 * Takes either a single message (ID plus preview text) or a ForwardBatchData; when batchData is
 * non-null, its fields win over the single-message values in every place below.
 */
class ForwardScreen(
    private val sourceMsgID: String = "",
    private val sourceMsgPreview: String = "",
    private val batchData: ForwardBatchData? = null
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Wrapping the single ID in a one-element list means the model always receives a list of
        // IDs, whichever constructor form was used.
        val effectiveSourceIDs = batchData?.sourceMsgIDs ?: listOf(sourceMsgID)
        val effectiveSourcePreviews = batchData?.sourceMsgPreviews ?: listOf(sourceMsgPreview)
        val effectivePreview = batchData?.title ?: sourceMsgPreview
        val effectiveIsMerge = batchData?.isMergeForward ?: false
        // rememberScreenModel builds the model once for this screen, so the lambda's captured
        // effective values are only read on first creation; later recompositions reuse the same
        // model.
        val model = rememberScreenModel {
            ForwardScreenModel(effectiveSourceIDs, effectiveSourcePreviews, effectivePreview, effectiveIsMerge)
        }
        // Every collected flow triggers recomposition when it emits, so the derived values further
        // down are recalculated from fresh snapshots.
        val searchQuery by model.searchQuery.collectAsState()
        val allConversations by model.allConversations.collectAsState()
        val recentForwards by model.recentForwards.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val forwardingIds by model.forwardingConversationIDs.collectAsState()
        val forwardResult by model.forwardResult.collectAsState()
        val selectedTargets by model.selectedTargets.collectAsState()
        val friendResults by model.friendResults.collectAsState()
        val isSearchingFriends by model.isSearchingFriends.collectAsState()

        val tab by model.tab.collectAsState()
        val allFriends by model.allFriends.collectAsState()
        val isLoadingFriends by model.isLoadingFriends.collectAsState()

        // Remembered so that the search bar and the initial-focus effect share one FocusRequester
        // across recompositions.
        val searchFocusRequester = remember { FocusRequester() }
        val focusManager = LocalFocusManager.current

        // Most targets that can be selected at once
        val maxSelections = ForwardScreenModel.MAX_SELECT_COUNT

        // Filtered conversations (local filter)
        val conversations by remember(searchQuery, allConversations) {
            // Case-insensitive substring match on showName after trimming the query; for example "
            // Ali " becomes "ali" and matches "Alice". A blank query returns allConversations
            // unchanged.
            derivedStateOf {
                if (searchQuery.isBlank()) allConversations
                else {
                    val q = searchQuery.trim().lowercase()
                    allConversations.filter { it.showName.lowercase().contains(q) }
                }
            }
        }

        // Conversation results without the already selected conversations (search mode only)
        val nonRecentConvs by remember(conversations, selectedTargets) {
            // In search mode, drops conversations whose ID is already held by a selected
            // Conversation target, so search results list only unselected chats. The query is not
            // a remember key, but query changes still arrive through the conversations key.
            derivedStateOf {
                val recentConvIds = selectedTargets.filterIsInstance<ForwardTarget.Conversation>().map { it.id }.toSet()
                if (searchQuery.isBlank()) conversations
                else conversations.filter { it.conversationID !in recentConvIds }
            }
        }

        // Recent forwards that still match a known conversation (browse mode only)
        val filteredRecent by remember(searchQuery, recentForwards, allConversations) {
            // Hidden while searching. Otherwise only recent forwards whose conversationID still
            // exists in allConversations are kept, which the carousel tap handler below relies on
            // to find a matching conversation.
            derivedStateOf {
                if (searchQuery.isNotBlank()) emptyList()
                else recentForwards.filter { rf ->
                    allConversations.any { it.conversationID == rf.conversationID }
                }
            }
        }

        // Contacts tab: unified contact entries
        val contactEntries = remember(searchQuery, allFriends, allConversations) {
            // Rebuilt whenever the query, friend list or conversation list changes. The result
            // mixes header-style entries (Top, Letter) with selectable Friend and Group entries.
            buildForwardContactEntries(allFriends, allConversations, searchQuery)
        }

        // Flat list of selectable contact targets
        val allContactTargets = remember(contactEntries) {
            // Header entries map to null and are dropped. Friends become Friend targets and groups
            // become Conversation targets. This flat list drives both the select-all toggle and
            // the tab bar's hasContacts flag.
            contactEntries.mapNotNull { entry ->
                when (entry) {
                    is ContactEntry.Friend -> ForwardTarget.Friend(entry.item)
                    is ContactEntry.Group -> ForwardTarget.Conversation(entry.item)
                    is ContactEntry.Top, is ContactEntry.Letter -> null
                }
            }
        }

        // Check if all contact targets are selected
        val selectedKeys = remember(selectedTargets) {
            // Keying on id together with the target's class keeps a Friend and a Conversation that
            // share an id string distinct, so one being selected does not mark the other.
            selectedTargets.mapTo(HashSet()) { it.id to it::class }
        }
        val isAllSelected = remember(selectedKeys, allContactTargets) {
            // An empty contact list never counts as all selected. The toggle passes the negated
            // flag, so pressing it while everything is selected clears the whole contact set.
            allContactTargets.isNotEmpty() && allContactTargets.all { (it.id to it::class) in selectedKeys }
        }

        // Auto-focus search on entry
        LaunchedEffect(Unit) { requestInitialFocus(searchFocusRequester) }

        // Handle forward result
        LaunchedEffect(forwardResult) { handleForwardResult(model, navigator, forwardResult) }

        // The root fills the screen inside the system bars and passes the focus manager to
        // clearFocusOnTap, so taps on the background can drop focus from the search field.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ForwardColors.bg)
                .systemBarsPadding()
                .clearFocusOnTap(focusManager),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // ---- Top bar: cancel + search ----
                ForwardSearchBar(
                    searchQuery = searchQuery,
                    onQueryChange = { model.updateQuery(it) },
                    onCancelClick = { navigator.pop() },
                    focusRequester = searchFocusRequester
                )

                // ---- Tabs: Contacts / Recent / (Select All) ----
                ForwardTabBar(
                    activeTab = tab,
                    onTabChange = { model.selectTab(it) },
                    hasContacts = allContactTargets.isNotEmpty(),
                    isAllSelected = isAllSelected,
                    onToggleSelectAll = { model.setAllSelected(allContactTargets, !isAllSelected) }
                )

                // ---- Preview & selected targets ----
                if (model.sourceMsgPreview.isNotBlank()) {
                    // Drawn only when the model's preview text is non-blank. messageCount is the
                    // number of source IDs, so a batch of three messages reports 3 and a single
                    // forward reports 1.
                    ForwardPreviewBar(
                        preview = model.sourceMsgPreview,
                        isMergeForward = model.isMergeForward,
                        messageCount = effectiveSourceIDs.size
                    )
                }

                if (selectedTargets.isNotEmpty()) {
                    // Tapping remove calls toggleTarget on a target that is already selected,
                    // which takes it out of the selection.
                    SelectedTargetsBar(
                        targets = selectedTargets,
                        onRemove = { target -> model.toggleTarget(target) }
                    )
                }

                // ---- List content ----
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(bottom = 16.dp)
                ) {
                    // ========== CONTACTS TAB ==========
                    if (tab == ForwardTab.CONTACTS) {
                        // The spinner appears only while friends are loading and none are known
                        // yet; once any friends exist, the list stays visible during a reload.
                        if (isLoadingFriends && allFriends.isEmpty()) {
                            item(key = "__contact_loading__") { ContactLoadingItem() }
                        } else if (contactEntries.isEmpty()) {
                            // The message depends on the query: with no query it says there are no
                            // friends or groups, and with a query it quotes the query text.
                            item(key = "__contact_empty__") {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 80.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = if (searchQuery.isBlank()) "暂无好友和群聊" else "没有找到 \"$searchQuery\" 相关的好友或群聊",
                                        color = ForwardColors.itemSubtitle,
                                        fontSize = 14.sp
                                    )
                                }
                            }
                        } else {
                            // Keys come from contactEntryKey, so LazyColumn keeps item identity
                            // stable when entries are inserted or filtered out.
                            items(
                                count = contactEntries.size,
                                key = { index -> contactEntryKey(contactEntries[index]) }
                            ) { index ->
                                contactEntryItem(
                                    entries = contactEntries,
                                    model = model,
                                    index = index
                                )
                            }
                        }
                    }

                    // ========== RECENT TAB ==========
                    if (tab == ForwardTab.RECENT) {
                        // ---- 1. Friend results (search mode only) ----
                        if (searchQuery.isNotBlank() && friendResults.isNotEmpty()) {
                            // Friend results appear only in search mode, on the Recent tab.
                            item(key = "__friend_header__") { FriendHeaderItem() }
                            // The "f_" prefix keeps friend keys apart from the "conv_" keys below,
                            // because LazyColumn keys must be unique across all sections of one
                            // list.
                            items(count = friendResults.size, key = { i -> "f_${friendResults[i].userID}" }) { i ->
                                friendItem(
                                    friendResults = friendResults,
                                    model = model,
                                    maxSelections = maxSelections,
                                    selectedTargets = selectedTargets,
                                    index = i
                                )
                            }
                        }

                        // ---- 2. Conversation results (search mode only) ----
                        if (searchQuery.isNotBlank() && nonRecentConvs.isNotEmpty()) {
                            item(key = "__conv_header__") {
                                // The header reads as a plain conversations label when a friend
                                // section sits above it. When there are no friend results, it
                                // reads as a general search-results label instead.
                                SectionHeader(if (friendResults.isNotEmpty()) "会话" else "搜索结果")
                            }
                            // Uses nonRecentConvs, so conversations that are already selected do
                            // not show up again in search results.
                            items(count = nonRecentConvs.size, key = { i -> "conv_${nonRecentConvs[i].conversationID}" }) { i ->
                                conversationItem(
                                    conversations = nonRecentConvs,
                                    model = model,
                                    maxSelections = maxSelections,
                                    forwardingIds = forwardingIds,
                                    selectedTargets = selectedTargets,
                                    index = i
                                )
                            }
                        }

                        // Empty state for search mode
                        if (searchQuery.isNotBlank() && friendResults.isEmpty() && nonRecentConvs.isEmpty() && !isSearchingFriends) {
                            // Shown only after the friend search has finished, so the empty
                            // message does not flash while results are still arriving. This
                            // "__empty__" key never clashes with the browse-mode one, because the
                            // two branches require opposite query states.
                            item(key = "__empty__") {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 80.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = "没有找到 \"$searchQuery\" 相关结果",
                                        color = ForwardColors.itemSubtitle,
                                        fontSize = 14.sp
                                    )
                                }
                            }
                        }

                        // Searching friends indicator
                        if (isSearchingFriends) {
                            // Appended below any partial results for as long as the friend search
                            // is running.
                            item(key = "__friend_loading__") { FriendLoadingItem() }
                        }

                        // ---- Browse mode: Recent → Divider → Chats ----
                        if (searchQuery.isBlank()) {
                            // Browse mode, reached only with a blank query: the recent carousel
                            // comes first, then the full chat list.
                            if (filteredRecent.isNotEmpty()) {
                                // Single item for the entire carousel → only 1 header at top
                                item(key = "__recent_header__") { RecentHeaderItem() }
                                // The whole carousel is a single lazy item, so its header appears
                                // once at the top and the carousel scrolls horizontally on its
                                // own.
                                item(key = "__recent_list__") {
                                    RecentForwardRow(
                                        recentForwards = filteredRecent,
                                        onConversationTap = { rf ->
                                            val matchedConv = allConversations.find { it.conversationID == rf.conversationID }
                                            if (matchedConv != null) {
                                                val target = ForwardTarget.Conversation(matchedConv)
                                                // A new target can be added only while the selection
                                                // is below maxSelections, but an already selected
                                                // target can always be toggled off. At the limit,
                                                // tapping an unselected chat therefore does nothing.
                                                if (selectedTargets.size < maxSelections || model.isTargetSelected(target)) {
                                                    model.toggleTarget(target)
                                                }
                                            }
                                        }
                                    )
                                }
                                // The divider is drawn only when the carousel is, keeping it
                                // between the recent row and the chat list.
                                item(key = "__recent_divider__") { RecentDividerItem() }
                            }

                            // With a blank query, conversations equals allConversations, so this
                            // is the unfiltered chat list. Its "conv_" keys reuse the search-mode
                            // prefix safely because both sections never render together.
                            if (conversations.isNotEmpty()) {
                                item(key = "__chat_header__") { ChatHeaderItem() }
                                items(count = conversations.size, key = { i -> "conv_${conversations[i].conversationID}" }) { i ->
                                    conversationItem(
                                        conversations = conversations,
                                        model = model,
                                        maxSelections = maxSelections,
                                        forwardingIds = forwardingIds,
                                        selectedTargets = selectedTargets,
                                        index = i
                                    )
                                }
                            }

                            // Empty state only after loading finishes and when neither the recent
                            // carousel nor the chat list has anything to show.
                            if (!isLoading && conversations.isEmpty() && filteredRecent.isEmpty()) {
                                item(key = "__empty__") { EmptyItem() }
                            }

                            // The loading row is added after any already loaded chats, so existing
                            // items stay visible while more load.
                            if (isLoading) {
                                item(key = "__loading__") { LoadingItem() }
                            }
                        }
                    }
                }

                // ---- Bottom bar: Send button ----
                BottomSendBar(
                    selectedCount = selectedTargets.size,
                    maxCount = maxSelections,
                    isSending = forwardingIds.isNotEmpty(),
                    onSendClick = { model.forwardToAll() }
                )
            }
        }
    }
}
