/*
 * Shows a searchable list of groups from GroupListScreenModel, split into letter sections and
 * paired with a side index bar for jumping between them. GroupListScreen sets up the background
 * and header and wires its buttons to navigation and to loadGroups. GroupsTabContent can also be
 * hosted elsewhere with a caller-owned LazyListState. It filters the groups by the query, buckets
 * them by section, and emits LazyColumn items in an order that letterToIndex must mirror, so that
 * index-bar taps land on the right header. GroupItemRow draws one row, showing a gradient
 * placeholder when a group has no image.
 */
package com.telravo.app.features.contacts.group

import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.theme.AppTheme
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.features.group.CreateGroupScreen
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.contacts.widgets.ContactColors
import com.telravo.app.features.contacts.widgets.ContactsIndexBar
import com.telravo.app.features.contacts.widgets.ContactsSectionHeader
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.AddCircle
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.github.rabehx.iconsax.outline.CloseCircle
import io.github.rabehx.iconsax.outline.Profile2User
import io.github.rabehx.iconsax.outline.Refresh
import io.github.rabehx.iconsax.outline.SearchNormal1
import kotlinx.coroutines.launch

class GroupListScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen across recompositions; here groups
        // only feeds the header count, and GroupsTabContent collects the same flow itself.
        val screenModel = rememberScreenModel { GroupListScreenModel() }
        val groups by screenModel.groups.collectAsState()
        val navigator = LocalNavigator.currentOrThrow

        val focusManager = LocalFocusManager.current

        MaterialTheme {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppTheme.ConversationList.background)
                    .drawBehind {
                        // size is the draw area in pixels, destructured into width and height;
                        // each decor brush is built for that size and drawn in list order, so
                        // later brushes paint over earlier ones.
                        val (w, h) = size
                        AppTheme.Ambient.decorBrushes.forEach { brush ->
                            drawRect(brush(w, h))
                        }
                    }
                    .systemBarsPadding()
                    .clearFocusOnTap(focusManager)
            ) {
                // The header takes its natural height and GroupsTabContent gets weight(1f), so the
                // list fills whatever height remains.
                Column(modifier = Modifier.fillMaxSize()) {
                    // 顶部标题栏
                    Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
                        // The count is the full group total, not the search-filtered one, and
                        // refresh reloads through the same model the list observes.
                        GroupListHeader(
                            count = groups.size,
                            onBack = { navigator.pop() },
                            onCreateGroup = { navigator.push(CreateGroupScreen()) },
                            onRefresh = { screenModel.loadGroups() }
                        )
                    }
                    // 群列表内容
                    GroupsTabContent(
                        modifier = Modifier.weight(1f),
                        screenModel = screenModel
                    )
                }
            }
        }
    }
}

/**
 * Draws the search bar, then one of three states: a loading spinner, an empty state with retry, or
 * the sectioned list. An index bar is overlaid on the right edge of the outer Box.
 */
@Composable
fun GroupsTabContent(
    screenModel: GroupListScreenModel,
    modifier: Modifier = Modifier,
    persistentListState: LazyListState? = null
) {
    val groups by screenModel.groups.collectAsState()
    val isLoading by screenModel.isLoading.collectAsState()
    val navigator = LocalNavigator.currentOrThrow

    // Held with plain remember, so the query lasts only while this composable stays in
    // composition.
    var query by remember { mutableStateOf("") }
    // Recomputed only when groups or query change. The needle is trimmed and lowercased, so a
    // query of " Dev " matches a name "DevOps" or any groupID containing "dev"; a blank query
    // returns the list as is.
    val filteredGroups = remember(groups, query) {
        if (query.isBlank()) groups
        else {
            val needle = query.trim().lowercase()
            groups.filter {
                it.groupName.lowercase().contains(needle) ||
                    it.groupID.lowercase().contains(needle)
            }
        }
    }
    // The index bar is hidden while a non-blank query is active.
    val searching = query.isNotBlank()

    // groupBy keeps each section's groups in their incoming order. Keys sort with "#" last and the
    // rest in plain string order, so B, #, A becomes A, B, #.
    val sectionMap = filteredGroups.groupBy { it.section }
    val sortedKeys = sectionMap.keys.sortedWith(compareBy({ if (it == "#") 1 else 0 }, { it }))

    // Lazy list index of each section header ("__top__" occupies index 0)
    val letterToIndex: Map<String, Int> = remember(sortedKeys, sectionMap) {
        val map = mutableMapOf<String, Int>()
        // Starts at 1 because "__top__" is item 0; each section then takes one header plus its
        // rows. With A holding 2 groups and B holding 3, A maps to 1 and B to 4. Adding any item
        // before the sections in the LazyColumn would shift every index here.
        var idx = 1
        sortedKeys.forEach { letter ->
            map[letter] = idx
            idx += 1 + (sectionMap[letter]?.size ?: 0)
        }
        map
    }

    // A passed-in state lets the host keep the scroll position; otherwise the state lives only as
    // long as this composable.
    val lazyListState = persistentListState ?: rememberLazyListState()
    val scope = rememberCoroutineScope()

    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // search bar area
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .shadow(1.dp, ambientColor = Color.Black.copy(alpha = 0.04f), spotColor = Color.Black.copy(alpha = 0.04f))
            ) {
                GroupSearchBar(query = query, onQueryChange = { query = it }, totalCount = groups.size)
            }

            when {
                // The spinner shows only when nothing is loaded yet; a reload with groups already
                // present keeps the list on screen.
                isLoading && groups.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                // Tested against all groups, not filteredGroups, so a search with no matches falls
                // through to the "__nores__" row instead of this retry view.
                groups.isEmpty() -> {
                    GroupListEmpty(onRetry = { screenModel.loadGroups() })
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = lazyListState
                    ) {
                        // Fixed string keys keep the header, the no-result row and the padding
                        // apart from section and group keys.
                        item(key = "__top__") { GroupListTop() }

                        // When this row appears, sortedKeys is empty because it comes from the
                        // empty filtered list, so no section index is affected by the extra item.
                        if (filteredGroups.isEmpty()) {
                            item(key = "__nores__") {
                                Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
                                    Text("没有匹配 \"${query}\" 的群", color = ContactColors.textTertiary, fontSize = 13.sp)
                                }
                            }
                        }

                        sortedKeys.forEach { letter ->
                            val items = sectionMap[letter] ?: emptyList()
                            item(key = "sec_$letter") { ContactsSectionHeader(letter) }
                            // Lazy item keys must be unique within the list, so each groupID is
                            // expected to appear once. A tap opens the chat by openimGroupId, or
                            // by groupID when openimGroupId is blank.
                            items(items, key = { "g_${it.groupID}" }) { g ->
                                GroupItemRow(
                                    group = g,
                                    showDivider = true,
                                    onClick = { navigator.push(GroupChatScreen(g.openimGroupId.ifBlank { g.groupID })) }
                                )
                            }
                        }

                        // Trailing item after all sections; it comes last, so it needs no entry in
                        // letterToIndex.
                        item(key = "__pad__") { GroupListPad() }
                    }
                }
            }
        }

        // A tapped letter is looked up in letterToIndex and the list jumps there with
        // scrollToItem, with no animation, in the composition's coroutine scope; a letter with no
        // entry does nothing.
        if (!searching && sortedKeys.isNotEmpty()) {
            ContactsIndexBar(
                letters = sortedKeys,
                onLetterSelected = { letter ->
                    letterToIndex[letter]?.let { idx ->
                        scope.launch { lazyListState.scrollToItem(idx) }
                    }
                },
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 4.dp)
            )
        }
    }
}

/**
 * Lays out back, title, an optional count badge, then a weighted spacer that pushes the create and
 * refresh buttons to the end of the row.
 */
@Composable
private fun GroupListHeader(
    count: Int,
    onBack: () -> Unit,
    onCreateGroup: () -> Unit,
    onRefresh: () -> Unit
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(AppTheme.ConversationList.headerButtonBg).clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Iconsax.Outline.ArrowLeft, contentDescription = "返回", modifier = Modifier.size(20.dp), tint = Color(0xFF475569))
        }
        Spacer(Modifier.width(12.dp))
        Text("我的群聊", color = AppTheme.ConversationList.Text.title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // With zero groups, both the badge and its leading spacer are left out.
        if (count > 0) {
            Spacer(Modifier.width(8.dp))
            Text(count.toString(), modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(ContactColors.activeIndexBg).padding(horizontal = 8.dp, vertical = 2.dp), color = ContactColors.sectionText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.weight(1f))
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(AppTheme.ConversationList.headerButtonBg).clickable(onClick = onCreateGroup),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Iconsax.Outline.AddCircle, contentDescription = "创建群", modifier = Modifier.size(20.dp), tint = Color(0xFF475569))
        }
        Spacer(Modifier.width(8.dp))
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(AppTheme.ConversationList.headerButtonBg).clickable(onClick = onRefresh),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Iconsax.Outline.Refresh, contentDescription = "刷新", modifier = Modifier.size(20.dp), tint = Color(0xFF475569))
        }
    }
}

/**
 * The placeholder is drawn in the same Box as the field, underneath it, and only while the query
 * is empty. With totalCount 12 it reads "搜索 12 个群", and with 0 it falls back to the generic text.
 * The clear button appears only for non-empty input and sends "" through onQueryChange.
 */
@Composable
private fun GroupSearchBar(query: String, onQueryChange: (String) -> Unit, totalCount: Int) {
    // remember has no keys, so the brush is built once and keeps the cursor color read at that
    // time.
    val cursorBrush = remember { SolidColor(ContactColors.cursor) }
    Box(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(40.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(ContactColors.searchBg)
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Iconsax.Outline.SearchNormal1, contentDescription = "搜索", modifier = Modifier.size(18.dp), tint = ContactColors.searchIcon)
            Spacer(Modifier.width(12.dp))
            Box(Modifier.weight(1f)) {
                if (query.isEmpty()) {
                    Text(
                        if (totalCount > 0) "搜索 ${totalCount} 个群" else "搜索群组",
                        color = ContactColors.searchPlaceholder,
                        fontSize = 14.sp,
                        lineHeight = 18.sp
                    )
                }
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                    textStyle = TextStyle(color = ContactColors.textPrimary, fontSize = 14.sp, lineHeight = 18.sp),
                    singleLine = true,
                    cursorBrush = cursorBrush
                )
            }
            if (query.isNotEmpty()) {
                Spacer(Modifier.width(6.dp))
                Box(
                    Modifier.size(18.dp).clip(CircleShape).background(ContactColors.clearBg).clickable { onQueryChange("") },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Iconsax.Outline.CloseCircle, contentDescription = "清除", modifier = Modifier.size(12.dp), tint = ContactColors.clearIcon)
                }
            }
        }
    }
}

/**
 * Centered empty-state view. Its icon gradient comes from avatarGradientFor with a fixed key
 * rather than a group name, and the button only calls onRetry.
 */
@Composable
private fun GroupListEmpty(onRetry: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            val (c1, c2) = ContactColors.avatarGradientFor("GroupEmptyIcon")
            Box(
                Modifier.size(72.dp).clip(CircleShape).background(Brush.linearGradient(listOf(c1, c2))),
                contentAlignment = Alignment.Center
            ) {
                Icon(Iconsax.Outline.Profile2User, contentDescription = null, modifier = Modifier.size(36.dp), tint = Color.White)
            }
            Spacer(Modifier.height(14.dp))
            Text("还没有加入任何群聊", color = ContactColors.textTertiary, fontSize = 14.sp)
            Spacer(Modifier.height(14.dp))
            Box(
                Modifier.clip(RoundedCornerShape(20.dp)).background(ContactColors.activeIndexBg).clickable(onClick = onRetry).padding(horizontal = 20.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text("点击刷新", color = ContactColors.activeIndex, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Name color used in GroupItemRow when the group's owner is flagged VIP.
 */
private val VipOwnerPurple = Color(0xFFA855F7)

/**
 * Internal, so other files in the module can reuse this row. The gradient pair is computed even
 * when an image URL exists, but it is only used when faceURL is blank.
 */
@Composable
internal fun GroupItemRow(group: GroupItemUI, showDivider: Boolean = true, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().background(ContactColors.cardBg)) {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(46.dp), contentAlignment = Alignment.Center) {
                val (c1, c2) = ContactColors.avatarGradientFor(group.groupName)
                if (group.faceURL.isNotBlank()) {
                    AsyncImage(
                        model = group.faceURL,
                        contentDescription = group.groupName,
                        modifier = Modifier.size(46.dp).clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(
                        Modifier.size(46.dp).clip(RoundedCornerShape(12.dp)).background(Brush.linearGradient(listOf(c1, c2))),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Iconsax.Outline.Profile2User, contentDescription = null, modifier = Modifier.size(22.dp), tint = Color.White.copy(alpha = 0.95f))
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                // The name stays on one line and is cut with an ellipsis, so long names never
                // change the row height.
                Text(
                    group.groupName,
                    color = if (group.ownerIsVip) VipOwnerPurple else ContactColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A count of zero or below hides the member line and its spacer, leaving the name
                // vertically centered alone.
                if (group.memberCount > 0) {
                    Spacer(Modifier.height(3.dp))
                    Text("${group.memberCount} 位成员", color = ContactColors.textTertiary, fontSize = 12.sp)
                }
            }
        }
        if (showDivider) {
            // The 74dp start inset is 16dp row padding plus the 46dp avatar plus the 12dp spacer,
            // so the divider begins under the text column.
            Box(Modifier.fillMaxWidth().padding(start = 74.dp).height(0.5.dp).background(ContactColors.rowDivider))
        }
    }
}
