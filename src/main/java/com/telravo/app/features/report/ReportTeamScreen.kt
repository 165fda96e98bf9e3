/*
 * Renders a chat-style timeline of the user's report, feedback and content-audit records, backed
 * by the records flow of ReportTeamScreenModel. ReportTeamScreen collects that flow and shows
 * EmptyState when it is empty. Otherwise each record goes into a bottom-anchored LazyColumn.
 * Notice records become a single NoticeBubble from the platform. Every other record becomes a
 * right-aligned user bubble (ReportConversationBubble) followed by a StatusBubble reply whose
 * icon, headline and optional remark box depend on the record's flags and numeric status.
 */
package com.telravo.app.features.report

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.telravo.app.api.model.ReportRecordItem
import com.telravo.app.core.theme.SettingsTheme

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.CloseCircle
import io.github.rabehx.iconsax.outline.Shop
import io.github.rabehx.iconsax.outline.TickCircle
import io.github.rabehx.iconsax.outline.Ticket
import io.github.rabehx.iconsax.outline.Timer

/**
 * Draws the user's own message, right-aligned, then the platform's reply to it. The result is two
 * stacked bubbles, 6.dp apart, per non-notice record.
 */
@Composable
private fun ReportConversationBubble(item: ReportRecordItem) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Arrangement.End pushes the bubble to the right edge, so it reads as sent by the user.
        // The 292.dp cap keeps long text from spanning the whole row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
        Column(
            modifier = Modifier
                .widthIn(max = 292.dp)
                .clip(RoundedCornerShape(14.dp, 14.dp, 4.dp, 14.dp))
                .background(Color(0xFFE7F0FF))
                .border(
                    0.5.dp,
                    Color(0xFFD4E4FF),
                    RoundedCornerShape(14.dp, 14.dp, 4.dp, 14.dp),
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            // Flags are checked in order: audit, then feedback, then unified report, then the
            // plain report fallback. The first true flag wins. For example, an item with both
            // isAudit and isFeedback set gets the "published" wording. Only the two report
            // branches append informTypeText, and only the unified one adds targetTypeLabel before
            // the quoted name.
            val headline = when {
                item.isAudit -> "我发布了「${item.targetName}」"
                item.isFeedback -> "我提交了「${item.targetName}」"
                item.isUnifiedReport ->
                    "我举报了${item.targetTypeLabel}「${item.targetName}」 · ${item.informTypeText}"
                else -> "我举报了「${item.targetName}」 · ${item.informTypeText}"
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Only the known shop and group-buy type strings map to an icon. For any other
                // type, reportTypeIcon returns null and the headline shows without one. The icon's
                // description falls back to a fixed label when targetTypeLabel is blank.
                reportTypeIcon(item.type)?.let { vec ->
                    Icon(
                        imageVector = vec,
                        contentDescription = item.targetTypeLabel.ifBlank { "举报" },
                        modifier = Modifier.size(13.dp),
                        tint = Color(0xFF3B6EA8),
                    )
                }
                Text(
                    text = headline,
                    color = Color(0xFF3B6EA8),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = androidx.compose.ui.text.style.TextAlign.End,
                )
            }

            // Blank or whitespace-only content is skipped, together with its spacer, so the bubble
            // does not get an empty gap.
            if (item.content.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = item.content,
                    color = Color(0xFF1F2937),
                    fontSize = 14.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.End,
                    lineHeight = 20.sp,
                )
            }

            if (item.imageUrls.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // At most the first four image URLs are shown as 64.dp cropped thumbnails, and
                    // any extra URLs are ignored. FlowRow wraps them onto a new line when they do
                    // not fit within the bubble width.
                    item.imageUrls.take(4).forEach { url ->
                        AsyncImage(
                            model = url,
                            contentDescription = if (item.isAudit) "提交的内容" else "举报证据",
                            modifier = Modifier
                                .size(64.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }

            // The timestamp is always shown, even when content and images are absent. createTime
            // is printed as given, without formatting.
            Spacer(Modifier.height(4.dp))
            Text(
                text = item.createTime,
                color = Color(0xFF9AA7B8),
                fontSize = 10.sp,
            )
            }
        }

        // The reply sits outside the right-aligned Row, so it stays left-aligned like an incoming
        // message.
        StatusBubble(item)
    }
}

/**
 * Shows a platform-originated notice as one left-aligned incoming bubble with the circular avatar.
 * Unlike the report path, it has no user bubble and no status block.
 */
@Composable
private fun NoticeBubble(item: ReportRecordItem) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(Color(0xFF5B9CF6)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "荟",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(8.dp))
        Column(
            modifier = Modifier
                .widthIn(max = 292.dp)
                .clip(RoundedCornerShape(14.dp, 14.dp, 14.dp, 4.dp))
                .background(Color.White)
                .border(
                    0.5.dp,
                    Color(0xFFE6EAF0),
                    RoundedCornerShape(14.dp, 14.dp, 14.dp, 4.dp),
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A blank targetName falls back to a generic platform-notice title, so the bubble
            // never has an empty heading.
            Text(
                text = item.targetName.ifBlank { "平台通知" },
                color = Color(0xFF1F2937),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (item.content.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = item.content,
                    color = Color(0xFF1F2937),
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(
                text = "荟音团队 · ${item.createTime}",
                color = Color(0xFF9AA7B8),
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * Builds the platform's reply to a report, feedback or audit record. It shows a tinted status icon
 * with a headline, an optional labelled remark box and a signed timestamp line.
 */
@Composable
private fun StatusBubble(item: ReportRecordItem) {
    // Branch order decides the result. isAuditRejected is tested before isAudit, so a rejected
    // item gets the close icon even if isAudit is also true. Feedback items with status 0 or 1 get
    // feedback wording. Any other item then falls to the generic status checks. For example,
    // status 2 gives the "not substantiated" text. An unlisted status, such as 3, shows the raw
    // statusText with a grey timer.
    val (tint, icon, headline) = when {
        item.isAuditRejected -> Triple(
            Color(0xFF94A3B8),
            Iconsax.Outline.CloseCircle,
            "内容审核未通过",
        )
        item.isAudit -> Triple(
            Color(0xFFF59E0B),
            Iconsax.Outline.Timer,
            "内容审核中，通过后将自动发布",
        )
        item.isFeedback && item.status == 0 -> Triple(
            Color(0xFFF59E0B),
            Iconsax.Outline.Timer,
            "反馈已提交，等待平台处理",
        )
        item.isFeedback && item.status == 1 -> Triple(
            Color(0xFF10B981),
            Iconsax.Outline.TickCircle,
            "感谢你的反馈，平台已回复",
        )
        item.status == 0 -> Triple(
            Color(0xFFF59E0B),
            Iconsax.Outline.Timer,
            "举报已提交，等待平台审核",
        )
        item.status == 1 -> Triple(
            Color(0xFF10B981),
            Iconsax.Outline.TickCircle,
            "平台已处理该举报",
        )
        item.status == 2 -> Triple(
            Color(0xFF94A3B8),
            Iconsax.Outline.CloseCircle,
            "该举报经核实不成立，已忽略",
        )
        else -> Triple(
            Color(0xFF94A3B8),
            Iconsax.Outline.Timer,
            item.statusText,
        )
    }
    // A blank remark becomes null, and the remark box below is then left out entirely.
    val remark = item.remark.takeIf { it.isNotBlank() }
    // The label follows the record kind rather than the status. Every audit item labels its remark
    // as a rejection reason, feedback items as a platform reply, and everything else as review
    // comments.
    val remarkLabel = when {
        item.isAudit -> "驳回原因"
        item.isFeedback -> "平台回复"
        else -> "审核意见"
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(Color(0xFF5B9CF6)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "荟",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.width(8.dp))
        Column(
            modifier = Modifier
                .widthIn(max = 292.dp)
                .clip(RoundedCornerShape(14.dp, 14.dp, 14.dp, 4.dp))
                .background(Color.White)
                .border(
                    0.5.dp,
                    Color(0xFFE6EAF0),
                    RoundedCornerShape(14.dp, 14.dp, 14.dp, 4.dp),
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The icon's content description is statusText, not the chosen headline, so screen
                // readers announce the server-provided status.
                Icon(
                    imageVector = icon,
                    contentDescription = item.statusText,
                    modifier = Modifier.size(16.dp),
                    tint = tint,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = headline,
                    color = Color(0xFF1F2937),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            remark?.let {
                Spacer(Modifier.height(8.dp))
                // Feedback remarks get a green-tinted box and label, and all other remarks a blue
                // one. The same isFeedback test picks both colours, so they always match.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            if (item.isFeedback) Color(0xFFF3FDF7) else Color(0xFFF0F7FF),
                        )
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = remarkLabel,
                        color = if (item.isFeedback) Color(0xFF0F9D6E) else Color(
                            0xFF3B6EA8,
                        ),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = it,
                        color = Color(0xFF1F2937),
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                text = "荟音团队 · ${item.createTime}",
                color = Color(0xFF9AA7B8),
                fontSize = 10.sp,
            )
        }
    }
}

/**
 * Maps a record's type string to a category icon. Unknown or empty types give null, which callers
 * treat as "draw no icon".
 */
private fun reportTypeIcon(type: String): ImageVector? = when (type) {
    "shop_merchant",
    "shop_goods",
    "groupbuy_store" -> Iconsax.Outline.Shop
    "groupbuy_deal" -> Iconsax.Outline.Ticket
    else -> null
}

/**
 * Fills the space left under the top bar and centres an avatar, a title and a hint. It is shown
 * only when the record list is empty.
 */
@Composable
private fun EmptyState() {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(Color(0xFFEFF4FA)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "荟",
                color = Color(0xFF5B9CF6),
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = "暂无举报记录",
            color = SettingsTheme.Text.title,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "举报用户、群聊、AI 作品、商城商品/店铺或团购，以及提交意见反馈后，处理进度与平台回复将在此展示",
            color = SettingsTheme.Text.tertiary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/** 举报团队页：会话式展示举报与审核进度，最新一条在底部 */
class ReportTeamScreen : Screen {
    /**
     * Reads the records from the screen model and draws a fixed top bar above either the empty
     * state or the conversation list.
     */
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one ReportTeamScreenModel per screen instance, so its state
        // survives recomposition instead of being rebuilt on each pass.
        val model = rememberScreenModel { ReportTeamScreenModel() }
        // Each new value emitted by model.records triggers recomposition, switching between the
        // empty state and the list as needed.
        val records by model.records.collectAsState()
        Column(Modifier.fillMaxSize().background(SettingsTheme.Base.pageBackground)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SettingsTheme.TopBar.background)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping back pops the current screen from AppNavigator. The icon content comes
                // from ComposableSingletonsReportTeamScreenKt.backIcon.
                IconButton(onClick = { AppNavigator.pop() }, content = ComposableSingletonsReportTeamScreenKt.backIcon)
                Text(
                    "示例团队",
                    modifier = Modifier.weight(1f),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = SettingsTheme.TopBar.titleText,
                    textAlign = TextAlign.Center,
                )
                // The 48.dp trailing spacer roughly matches the back button's width, so the
                // weighted title stays centred on the bar.
                Spacer(Modifier.width(48.dp))
            }
            if (records.isEmpty()) {
                EmptyState()
            } else {
                // With reverseLayout, index 0 is placed at the bottom and the list starts scrolled
                // to it. Content therefore builds upward like a chat. The first element of records
                // appears nearest the bottom, so records must be ordered newest-first for the
                // newest entry to sit at the bottom.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    reverseLayout = true,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Being item 0 in a reversed list, this spacer is pinned to the very bottom,
                    // below the newest record.
                    item(content = ComposableSingletonsReportTeamScreenKt.bottomSpacerItem)
                    // Keys use each record's id, so ids must be unique, since LazyColumn rejects
                    // duplicate keys. The key also lets item state follow a record when the list
                    // changes. isNotice chooses the single notice bubble; every other record gets
                    // the user bubble plus status reply.
                    items(records, key = { it.id }) { if (it.isNotice) NoticeBubble(it) else ReportConversationBubble(it) }
                }
            }
        }
    }
}
