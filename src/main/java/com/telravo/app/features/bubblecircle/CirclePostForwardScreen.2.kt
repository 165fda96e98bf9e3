package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.openim.OpenIMConversationInfo
import com.telravo.app.openim.OpenIMConversationManager
import com.telravo.app.openim.OpenIMConversationParser
import com.telravo.app.openim.OpenIMFriendInfo
import com.telravo.app.openim.OpenIMFriendshipManager
import com.telravo.app.openim.OpenIMFriendshipParser
import com.telravo.app.openim.OpenIMLoginCallback
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Add
import io.github.rabehx.iconsax.outline.CloseCircle
import io.github.rabehx.iconsax.outline.TickCircle
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

// ══════════════════════════════════════════════════════════════════════════════
// Forward-to section label
// ══════════════════════════════════════════════════════════════════════════════

@Composable
private fun SectionLabel(title: String) {
    Text(
        text       = title,
        modifier   = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 10.dp),
        color      = CircleForwardColors.sectionTitle,
        fontSize   = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

// ══════════════════════════════════════════════════════════════════════════════
// Target list row
// ══════════════════════════════════════════════════════════════════════════════

@Composable
private fun TargetRow(
    avatar:   String,
    title:    String,
    subtitle: String,
    selected: Boolean,
    enabled:  Boolean,
    onClick:  () -> Unit,
) {
    // Remembered so the source survives recomposition. With indication null the row shows no
    // ripple, and when enabled is false taps are ignored but the row is still drawn.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = interactionSource,
                indication        = null,
                enabled           = enabled,
                onClick           = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment    = Alignment.CenterVertically,
    ) {
        // Avatar
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF3F4F6)),
            contentAlignment = Alignment.Center
        ) {
            // A blank or whitespace-only URL falls back to the initial instead of loading an
            // image.
            if (avatar.isNotBlank()) {
                AsyncImage(
                    model              = avatar,
                    contentDescription = title,
                    modifier           = Modifier.fillMaxSize(),
                    contentScale       = ContentScale.Crop,
                )
            } else {
                // An empty title shows "?" so the avatar box is never blank.
                Text(
                    text      = title.firstOrNull()?.toString() ?: "?",
                    color     = Color(0xFF9CA3AF),
                    fontSize  = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        Spacer(Modifier.width(12.dp))

        // Name + subtitle
        Column(
            modifier             = Modifier.weight(1f),
            verticalArrangement  = Arrangement.Top,
            horizontalAlignment  = Alignment.Start,
        ) {
            Text(
                text     = title,
                color    = CircleForwardColors.itemName,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The spacer is added only with a subtitle, so single-line rows keep the name
            // vertically centred.
            if (subtitle.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text     = subtitle,
                    color    = CircleForwardColors.itemSubtitle,
                    fontSize = 12.sp,
                )
            }
        }

        Spacer(Modifier.width(8.dp))

        // Selection indicator
        Icon(
            imageVector        = if (selected) Iconsax.Outline.TickCircle
                                 else Iconsax.Outline.Add,
            contentDescription = if (selected) "已选中" else "添加",
            modifier           = Modifier.size(if (selected) 22.dp else 20.dp),
            tint               = if (selected) CircleForwardColors.accent else Color(0xFFC0C0C0),
        )
    }
}

// ══════════════════════════════════════════════════════════════════════════════
// Selected chip
// ══════════════════════════════════════════════════════════════════════════════

@Composable
private fun SelectedChip(
    target:   ShareTarget,
    onRemove: () -> Unit,
) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFE8ECFF))
            .padding(start = 10.dp, top = 5.dp, end = 6.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment    = Alignment.CenterVertically,
    ) {
        // Tiny avatar
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(Color(0xFFD9DDFB)),
            contentAlignment = Alignment.Center
        ) {
            if (target.faceURL.isNotBlank()) {
                AsyncImage(
                    model              = target.faceURL,
                    contentDescription = target.name,
                    modifier           = Modifier.fillMaxSize().clip(CircleShape),
                    contentScale       = ContentScale.Crop,
                )
            } else {
                // take(1) gives empty text for an empty name. There is no "?" fallback here,
                // unlike TargetRow.
                Text(
                    text     = target.name.take(1),
                    color    = Color(0xFF333333),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        Spacer(Modifier.width(5.dp))

        Text(
            text     = target.name,
            modifier = Modifier.widthIn(max = 80.dp),
            color    = Color(0xFF333333),
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        Spacer(Modifier.width(2.dp))

        // Remove button
        val interactionSource = remember { MutableInteractionSource() }
        // The click is attached to the 16dp icon itself, so the remove tap target is that small
        // and shows no ripple.
        Icon(
            imageVector        = Iconsax.Outline.CloseCircle,
            contentDescription = "移除",
            modifier           = Modifier
                .size(16.dp)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onRemove
                ),
            tint               = Color(0xFF999999),
        )
    }
}

// ══════════════════════════════════════════════════════════════════════════════
// Suspension bridges
// ══════════════════════════════════════════════════════════════════════════════

private suspend fun suspendGetAllConversations(): List<OpenIMConversationInfo> =
    suspendCoroutine { cont ->
        if (OpenIMService.isBooted() && OpenIMService.loginStatus() == 3) {
            // Queries only when the service is booted and login status equals 3; otherwise it
            // resolves to an empty list without calling the SDK. Each path resumes exactly once,
            // which suspendCoroutine requires.
            OpenIMConversationManager.getAllConversationList(object : OpenIMLoginCallback {
                // A null payload is parsed as "[]", so a successful call with no data yields an
                // empty list.
                override fun onSuccess(data: String?) =
                    cont.resume(OpenIMConversationParser.parseConversationList(data ?: "[]"))
                // The error code and message are dropped, so callers cannot tell a failure from
                // having no conversations.
                override fun onError(code: Int, error: String) = cont.resume(emptyList<OpenIMConversationInfo>())
            })
        } else cont.resume(emptyList<OpenIMConversationInfo>())
    }

/**
 * Unlike the conversation bridge, this has no boot or login check. It relies on the manager firing
 * exactly one of onSuccess or onError, since a second resume throws IllegalStateException.
 */
private suspend fun suspendSearchOpenIMFriends(keyword: String): List<OpenIMFriendInfo> =
    suspendCoroutine { cont ->
        OpenIMFriendshipManager.searchFriends(listOf(keyword), true, true, true,
            object : OpenIMLoginCallback {
                // A null payload goes to the parser unchanged, so how null is handled depends on
                // parseFriendList.
                override fun onSuccess(data: String?) =
                    cont.resume(OpenIMFriendshipParser.parseFriendList(data))
                // Failures collapse to an empty list, the same result as a search with no matches.
                override fun onError(code: Int, error: String) = cont.resume(emptyList<OpenIMFriendInfo>())
            })
    }
