/*
 * Builds the card sections of a group settings screen as Compose functions. They read a ChatGroup
 * and pass each tap to a callback from the caller, and they keep no state of their own.
 * MembersSection turns the member list, plus action entries that depend on the viewer's role, into
 * a five-column grid of avatar cells. Role checks compare ChatGroup.memberType with "master" and
 * "manager", and feature flags compare config strings with "Y" or "N". The other sections stack
 * SettingsCard rows and dividers, and some rows appear only for managers or when a flag or
 * AppConfigApi allows them.
 */
package com.telravo.app.features.group.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.model.ChatGroup
import com.telravo.app.api.model.GroupMember

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Add
import io.github.rabehx.iconsax.outline.Crown1
import io.github.rabehx.iconsax.outline.Danger
import io.github.rabehx.iconsax.outline.Edit2
import io.github.rabehx.iconsax.outline.Heart
import io.github.rabehx.iconsax.outline.MessageText1
import io.github.rabehx.iconsax.outline.NotificationBing
import io.github.rabehx.iconsax.outline.ProfileRemove
import io.github.rabehx.iconsax.outline.ScanBarcode
import io.github.rabehx.iconsax.outline.Setting2
import io.github.rabehx.iconsax.outline.UserAdd

@Composable
fun MembersSection(
    members: List<GroupMember>,
    chatGroup: ChatGroup,
    onMember: (GroupMember) -> Unit,
    onInvite: () -> Unit,
    onKick: () -> Unit,
    onSetAdmin: () -> Unit,
    onViewAll: () -> Unit,
) {
    // Only "master" and "manager" count as managers, so an empty or unknown memberType is treated
    // as an ordinary member.
    val isManager = chatGroup.memberType == "master" || chatGroup.memberType == "manager"
    // Invites are limited to managers only when configInvite is exactly "N". Any other value,
    // including an empty one, lets everyone invite.
    val canInvite = if (chatGroup.configInvite == "N") {
        isManager
    } else {
        true
    }
    SettingsCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onViewAll)
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "群成员",
                color = Color(0xFF1A1A1A),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.weight(1f))
            // memberSize is a string from the group model. When it is empty, the count falls back
            // to the size of the list passed in, which may be only part of the group.
            val total =
                "共 ${chatGroup.memberSize.ifEmpty { members.size.toString() }} 人 >"
            Text(total, color = Color(0xFF999999), fontSize = 13.sp)
        }
        SettingsDivider()
        Spacer(Modifier.height(12.dp))

        // This resolves to the file's private plus operator rather than the standard library one,
        // so the result is typed as List<MemberEntry> and the when below can match every entry
        // kind.
        val allMembers = members + placeholderButtons(canInvite, isManager, isOwner = chatGroup.memberType == "master")

        val columnCount = 5
        // For example, 7 members plus Invite and Kick give 9 entries, which makes one row of 5 and
        // one row of 4.
        val rows = allMembers.chunked(columnCount)

        rows.forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowItems.forEach { item ->
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        when (item) {
                            is MemberEntry.Member -> {
                                // The lambda captures item.value, so each cell reports the member
                                // it shows, not the last member in the loop.
                                MemberAvatarCell(item.value) { onMember(item.value) }
                            }

                            MemberEntry.Invite -> {
                                ActionAvatarCell(Iconsax.Outline.Add, "邀请", onInvite)
                            }

                            MemberEntry.Kick -> {
                                ActionAvatarCell(Iconsax.Outline.ProfileRemove, "移除", onKick)
                            }

                            MemberEntry.SetAdmin -> {
                                ActionAvatarCell(Iconsax.Outline.Crown1, "管理", onSetAdmin)
                            }
                        }
                    }
                }
                // Pad the last row so cells keep the same width
                repeat(columnCount - rowItems.size) {
                    // In the 9-entry example, the second row gets one weighted spacer, so its four
                    // cells stay as wide as those in the full row.
                    Spacer(Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        Spacer(Modifier.height(4.dp))
    }
}

// Action cells shown after the members, depending on the viewer's role
private fun placeholderButtons(
    canInvite: Boolean,
    isManager: Boolean,
    isOwner: Boolean
): List<MemberEntry> {
    // The order of the entries sets the order of the cells after the members: Invite, then Kick,
    // then SetAdmin. For example, an owner gets all three, a manager gets Invite and Kick, and an
    // ordinary member gets Invite only when invites are open, otherwise nothing.
    val buttons = mutableListOf<MemberEntry>()
    if (canInvite || isManager) {
        buttons.add(MemberEntry.Invite)
    }
    if (isManager) {
        buttons.add(MemberEntry.Kick)
    }
    if (isOwner) {
        buttons.add(MemberEntry.SetAdmin)
    }
    return buttons
}

/**
 * Wraps each member in MemberEntry.Member, keeping list order, and appends the action entries
 * after them, so members always come before the buttons.
 */
private operator fun List<GroupMember>.plus(buttons: List<MemberEntry>): List<MemberEntry> {
    val allMembers = this.map { MemberEntry.Member(it) }
    return allMembers + buttons
}

@Composable
private fun MemberAvatarCell(model: GroupMember, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(Color(0xFFEFF1F5)),
            contentAlignment = Alignment.Center
        ) {
            // With an empty portrait URL, the cell shows the first character of the nickname
            // instead. An empty nickname leaves the circle blank.
            if (model.portrait.isNotEmpty()) {
                // The image fills the width of the 46.dp box, and the circle clip together with
                // Crop keeps it round.
                AsyncImage(
                    model = model.portrait,
                    contentDescription = model.nickname,
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Text(
                    model.nickname.firstOrNull()?.toString() ?: "",
                    color = Color(0xFF666666),
                    fontSize = 16.sp
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // A blank remark, including one made only of spaces, falls back to the nickname. Long
        // names are cut to one line with an ellipsis.
        Text(
            text = model.remark.ifBlank { model.nickname },
            color = Color(0xFF666666),
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun ActionAvatarCell(icon: ImageVector, label: String, onClick: () -> Unit) {
    // Matches MemberAvatarCell's 46.dp circle and 6.dp gap, so action buttons line up with member
    // avatars in the same row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(Color(0xFFF0F2F5)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(22.dp),
                tint = Color(0xFF6B7280)
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            label,
            color = Color(0xFF666666),
            fontSize = 11.sp
        )
    }
}

@Composable
fun GroupInfoSection(
    chatGroup: ChatGroup,
    onQr: () -> Unit,
    onNoticeView: () -> Unit,
    onManage: () -> Unit,
    onCopyNo: () -> Unit,
) {
    // Uses the same manager test as MembersSection. It controls only whether the group management
    // row is shown.
    val isManager = chatGroup.memberType == "master" || chatGroup.memberType == "manager"
    SettingsCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFFEFF1F5)),
                contentAlignment = Alignment.Center
            ) {
                // The same fallback as member avatars is used here, but with the first character
                // of the group name, in a rounded square.
                if (chatGroup.portrait.isNotEmpty()) {
                    AsyncImage(
                        model = chatGroup.portrait,
                        contentDescription = chatGroup.groupName,
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Text(
                        chatGroup.groupName.firstOrNull()?.toString() ?: "",
                        color = Color(0xFF666666),
                        fontSize = 20.sp
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // The weight lets the name column take the leftover width, so the QR button stays at
            // the right edge and long names get an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = chatGroup.groupName.ifEmpty { "群聊" },
                    color = Color(0xFF1A1A1A),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The group number line, and the copy tap on it, are left out entirely when
                // groupNo is empty.
                if (chatGroup.groupNo.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    Row(
                        modifier = Modifier.clickable { onCopyNo() },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "群号：${chatGroup.groupNo}",
                            color = Color(0xFF999999),
                            fontSize = 12.sp
                        )
                    }
                }
            }
            // The circle clip comes before clickable, so the touch ripple is drawn inside the
            // 32.dp circle.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onQr),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Iconsax.Outline.ScanBarcode,
                    contentDescription = "群二维码",
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFF666666)
                )
            }
        }
        SettingsDivider()

        // Any memberType other than "master" or "manager", including an empty one, is labelled as
        // an ordinary member.
        val memberTypeLabel = when (chatGroup.memberType) {
            "master" -> "群主"
            "manager" -> "管理员"
            else -> "普通成员"
        }
        SettingsInfoRow("我的身份", memberTypeLabel)

        SettingsDivider()

        val notice = chatGroup.notice
        // An empty notice shows placeholder text but still opens the notice view when tapped.
        SettingsArrowRow(
            title = "群公告",
            subtitle = notice.ifEmpty { "未设置群公告" },
            onClick = onNoticeView
        )

        if (isManager) {
            // The divider sits inside the condition, so non-managers do not get a stray divider at
            // the bottom of the card.
            SettingsDivider()
            SettingsArrowRow(
                icon = Iconsax.Outline.Setting2,
                title = "群管理",
                onClick = onManage
            )
        }
    }
}

@Composable
fun NicknameSection(
    chatGroup: ChatGroup,
    onEdit: () -> Unit,
) {
    SettingsCard {
        SettingsArrowRow(
            icon = Iconsax.Outline.Edit2,
            title = "群内昵称",
            detail = chatGroup.memberRemark.ifEmpty { "未设置" },
            onClick = onEdit
        )
    }
}

@Composable
fun ContributionSection(
    chatGroup: ChatGroup,
    onClick: () -> Unit,
) {
    // Nothing is drawn unless configReward is exactly "Y". Any other value, including an empty
    // one, hides the whole card.
    if (chatGroup.configReward != "Y") return
    SettingsCard {
        SettingsArrowRow(
            icon = Iconsax.Outline.Heart,
            title = "打赏记录",
            subtitle = "查看群内打赏记录明细",
            iconTint = Color(0xFFD4786B),
            detail = "查看",
            onClick = onClick
        )
    }
}

@Composable
fun MenuSection(onHistory: () -> Unit, onRedPacket: () -> Unit, onInvite: () -> Unit) {
    SettingsCard {
        SettingsArrowRow(
            icon = Iconsax.Outline.MessageText1,
            title = "聊天记录",
            onClick = onHistory
        )
        // AppConfigApi is checked each time this composes. When it returns false, both the divider
        // and the red-packet row are left out, so the card has two rows with one divider between
        // them.
        if (AppConfigApi.isBalanceFeatureEnabled()) {
            SettingsDivider()
            SettingsArrowRow(
                icon = Iconsax.Outline.NotificationBing,
                title = "红包记录",
                onClick = onRedPacket
            )
        }
        SettingsDivider()
        SettingsArrowRow(
            icon = Iconsax.Outline.UserAdd,
            title = "邀请好友",
            onClick = onInvite
        )
    }
}

@Composable
fun ChatSettingsSection(
    chatGroup: ChatGroup,
    onTop: (Boolean) -> Unit,
    onDisturb: (Boolean) -> Unit,
) {
    SettingsCard {
        SettingsSwitchRow(
            title = "消息置顶",
            checked = chatGroup.memberTop == "Y",
            onCheckedChange = onTop
        )
        SettingsDivider()
        SettingsSwitchRow(
            title = "消息免打扰",
            checked = chatGroup.memberDisturb == "Y",
            onCheckedChange = onDisturb
        )
    }
}

@Composable
fun DangerRowIcon() {
    Icon(
        Iconsax.Outline.Danger,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = Color(0xFFE53935)
    )
}

@Composable
fun BellIcon() {
    Icon(
        Iconsax.Outline.NotificationBing,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = Color(0xFF666666)
    )
}
