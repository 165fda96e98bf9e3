/*
 * Stateless Compose pieces for the two-step create-group flow and the invite-friends screen: top
 * bars, a shared search field, a friend checklist, a two-column group type grid and bottom bars.
 * Every widget takes its state and callbacks as parameters, so selection, search text and the
 * current tab live with the caller and only flow back through lambdas. The private BarButton gives
 * both bottom bars one pill style, and the colour constants keep checkbox and bar colours
 * consistent.
 */
package com.telravo.app.features.group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.features.contacts.ContactItemUI
import com.telravo.app.features.contacts.widgets.ContactColors
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.SearchNormal1

/**
 * Shared palette; CheckboxBorder doubles as the fill for rows of friends already in the group.
 */
internal val BgColor = Color(0xFFF8FAFC)
internal val BottomBarBg = Color(0xFFFFFFFF)
internal val CheckboxFill = AccentBlue
internal val CheckboxBorder = Color(0xFFD1D5DB)

/** 禁言时长预设：分钟 → 文案 */
internal val MUTE_PRESETS: List<Pair<Int, String>> = listOf(
    10 to "10分钟",
    60 to "1小时",
    1440 to "1天",
    10080 to "7天",
    43200 to "30天",
)

/**
 * Tab order matters: index 0 is friend selection and index 1 is the group type step, which the
 * bottom bar checks as selectedTabIndex == 1.
 */
private val CREATE_GROUP_TABS = listOf("选择好友", "群类型")

/** 建群顶栏：返回 + 两步 Tab */
@Composable
internal fun CreateGroupTopBar(selectedTab: Int, onTabSelect: (Int) -> Unit, onNavigateBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().statusBarsPadding().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onNavigateBack) {
            Icon(Iconsax.Outline.ArrowLeft2, contentDescription = "返回", tint = TextPrimary, modifier = Modifier.size(22.dp))
        }
        // The weighted row takes the space between the back button and the trailing spacer,
        // centring the tabs.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Center) {
            // Each tab reports its own index back; the caller decides whether switching is
            // allowed.
            CREATE_GROUP_TABS.forEachIndexed { index, title ->
                val selected = index == selectedTab
                Text(
                    title,
                    modifier = Modifier.clickable { onTabSelect(index) }.padding(horizontal = 14.dp, vertical = 8.dp),
                    color = if (selected) TextPrimary else TextTertiary,
                    fontSize = 16.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
        // Matches the width of the back button's area, so the tab row is centred on the whole bar
        // rather than offset to the right.
        Spacer(Modifier.width(48.dp))
    }
}

/** 搜索框（建群选人、邀请好友共用） */
@Composable
internal fun SelectFriendsSearchBar(query: String, onQueryChange: (String) -> Unit) {
    Row(
        Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth().height(40.dp)
            .clip(RoundedCornerShape(12.dp)).background(Color(0xFFF3F4F6)).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Iconsax.Outline.SearchNormal1, contentDescription = "搜索", tint = TextTertiary, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f)) {
            // Placeholder and text field share one Box, so the hint is drawn under the field and
            // disappears as soon as query is non-empty.
            if (query.isEmpty()) Text("搜索好友", color = TextTertiary, fontSize = 14.sp)
            // Changes are not stored here; the field only shows what the caller passes back as
            // query.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                singleLine = true,
                textStyle = TextStyle(color = TextPrimary, fontSize = 14.sp),
                cursorBrush = SolidColor(AccentBlue),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** 第一步：搜索并勾选好友 */
@Composable
internal fun SelectPeopleTab(
    friends: List<ContactItemUI>,
    selectedUserIDs: Set<String>,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onToggleSelect: (String) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        SelectFriendsSearchBar(searchQuery, onSearchQueryChange)
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // Rows are keyed by userID, so each friend must appear once; Lazy lists reject
            // duplicate keys.
            items(friends.size, key = { friends[it].userID }) { index ->
                SelectPeopleTabItemContent(friends, selectedUserIDs, onToggleSelect)(this, index)
            }
        }
    }
}

/** 第二步：选择群类型 */
@Composable
internal fun GroupTypeTab(groupTypes: List<GroupTypeItem>, selectedGroupType: String?, onSelectGroupType: (String) -> Unit) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Grid keys come from the group type id and must be unique; a null selection is passed on
        // as an empty string.
        items(groupTypes.size, key = { groupTypes[it].id }) { index ->
            GroupTypeTabItemContent(groupTypes, selectedGroupType.orEmpty(), onSelectGroupType)(this, index)
        }
    }
}

/**
 * A selected card gets a faint accent tint, an accent border and an accent name colour; others use
 * the surface and divider colours.
 */
@Composable
internal fun GroupTypeCard(type: GroupTypeItem, selected: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(if (selected) AccentBlue.copy(alpha = 0.08f) else SurfaceWhite)
            .border(1.5.dp, if (selected) AccentBlue else DividerColor, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(type.emoji, fontSize = 28.sp)
        Spacer(Modifier.height(6.dp))
        Text(type.name, color = if (selected) AccentBlue else TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/** 好友勾选行；已在群内的好友置灰不可选 */
@Composable
internal fun FriendSelectItem(friend: ContactItemUI, isSelected: Boolean, onClick: () -> Unit, isAlreadyMember: Boolean = false) {
    // Rows of existing members are not clickable, so onClick only fires for friends that can still
    // be picked.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !isAlreadyMember, onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Circle state: an existing member is filled grey, a selected friend is filled with the
        // accent, otherwise an empty outline is drawn; membership wins over selection.
        Box(
            Modifier.size(22.dp).clip(CircleShape)
                .then(
                    if (isSelected || isAlreadyMember) Modifier.background(if (isAlreadyMember) CheckboxBorder else CheckboxFill)
                    else Modifier.border(1.5.dp, CheckboxBorder, CircleShape)
                ),
        )
        Spacer(Modifier.width(12.dp))
        // A blank face URL falls back to a gradient tile picked from the name and showing its
        // first character, so a name starting with L shows L.
        if (friend.faceURL.isNotBlank()) {
            AsyncImage(friend.faceURL, friend.showName, Modifier.size(42.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
        } else {
            val (c1, c2) = ContactColors.avatarGradientFor(friend.showName)
            Box(
                Modifier.size(42.dp).clip(RoundedCornerShape(10.dp)).background(androidx.compose.ui.graphics.Brush.linearGradient(listOf(c1, c2))),
                contentAlignment = Alignment.Center,
            ) {
                Text(friend.showName.take(1), color = ContactColors.avatarText, fontSize = 16.sp)
            }
        }
        Spacer(Modifier.width(12.dp))
        // The weight lets a long name ellipsize instead of pushing the member label off the row.
        Text(friend.showName, Modifier.weight(1f), color = if (isAlreadyMember) TextTertiary else TextPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (isAlreadyMember) Text("已在群内", color = TextTertiary, fontSize = 12.sp)
    }
}

/** 建群底栏：选了好友和群类型后可创建；在群类型页可回到选人页 */
@Composable
internal fun CreateGroupBottomBar(
    selectedTabIndex: Int,
    canAdvance: Boolean,
    canCreate: Boolean,
    onCreate: () -> Unit,
    onGoToTab0: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().background(BottomBarBg).navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Only the group type tab shows the back button; on any other index the create button
        // fills the bar alone.
        if (selectedTabIndex == 1) {
            BarButton("上一步", true, false, Modifier.weight(1f), onGoToTab0)
            // Create is enabled only when both flags are true, so canAdvance true with canCreate
            // false keeps it dimmed and unclickable.
            BarButton("创建群聊", canAdvance && canCreate, true, Modifier.weight(1f), onCreate)
        } else {
            BarButton("创建群聊", canAdvance && canCreate, true, Modifier.weight(1f), onCreate)
        }
    }
}

/** 邀请好友顶栏：标题带已选人数 */
@Composable
internal fun SelectFriendsTopBar(selectedCount: Int, onBackClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().statusBarsPadding().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBackClick) {
            Icon(Iconsax.Outline.ArrowLeft2, contentDescription = "返回", tint = TextPrimary, modifier = Modifier.size(22.dp))
        }
        // The count appears only when above zero, so 3 selected adds (3) to the title.
        Text(
            if (selectedCount > 0) "邀请好友($selectedCount)" else "邀请好友",
            color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
internal fun SelectFriendsBottomBar(canInvite: Boolean, isInviting: Boolean, onInviteClick: () -> Unit) {
    Box(Modifier.fillMaxWidth().background(BottomBarBg).navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp)) {
        // While inviting, the spinner replaces the button, so the invite action cannot be tapped
        // again until isInviting turns false.
        if (isInviting) {
            CircularProgressIndicator(Modifier.align(Alignment.Center).size(24.dp), color = AccentCyan, strokeWidth = 2.dp)
        } else {
            BarButton("邀请", canInvite, true, Modifier.fillMaxWidth(), onInviteClick)
        }
    }
}

/**
 * Non-primary buttons stay grey whatever enabled is; primary ones use the accent, or the accent at
 * 40% alpha when disabled.
 */
@Composable
private fun BarButton(text: String, enabled: Boolean, primary: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // clickable(enabled) blocks taps when disabled, so the dimmed colour and the inactive state
    // always match.
    Box(
        modifier.height(44.dp).clip(RoundedCornerShape(22.dp))
            .background(if (!primary) Color(0xFFF3F4F6) else if (enabled) AccentBlue else AccentBlue.copy(alpha = 0.4f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Text colour follows primary only: white on the accent fill and dark on the grey fill.
        Text(text, color = if (primary) Color.White else TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}
