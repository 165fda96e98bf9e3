/*
 * Shows the detail page for one AI role. A screen model keyed by roleId supplies three state
 * flows: the detail, a loading flag and a submitting flag. The body then picks one of three
 * layouts: a spinner, a not-found message, or a scrolling profile with an action area pinned below
 * it. BottomAction turns canTalk, isMine and publishStatus into either a publish button that calls
 * model.setPublish(true) or a grey hint. The isSubmitting flag feeds back into that button as
 * busy, so repeated taps are ignored. The small private composables below render the optional
 * voice chip and the text sections.
 */
package com.telravo.app.features.airole.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.model.AiRoleDetail
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.airole.components.RoleCoverImage
import com.telravo.app.features.aivoice.components.AiGeneratedBadge
import com.telravo.app.features.aivoice.components.TopBar
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.clickable
import com.telravo.app.features.profile.settings.InformScreen
import com.telravo.app.features.profile.settings.ReportTarget
import com.telravo.app.features.aivoice.components.PrimaryActionButton

/**
 * AI 角色详情页。
 */
class RoleDetailScreen(private val roleId: String) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel runs this lambda only when no model is cached for this screen, so
        // the same model and its flows survive recomposition.
        val model = rememberScreenModel { RoleDetailScreenModel(roleId) }
        // A null detail means either nothing has loaded yet or the role was not found; the when
        // below uses isLoading to tell the two apart.
        val detail: AiRoleDetail? by model.detail.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val isSubmitting by model.isSubmitting.collectAsState()

        // The status bar height is applied as top padding to the inner column only, so the
        // gradient still fills the area behind the status bar.
        val topPad = with(LocalDensity.current) {
            WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFF1B1035), Color(0xFF2A1758), Color(0xFF120B24),
                        )
                    )
                ),
        ) {
            Column(modifier = Modifier.fillMaxSize().padding(top = topPad)) {
                // trailing is null when detail is null or isMine is true, so the report link
                // appears only for a loaded role that belongs to someone else. Tapping it pushes
                // InformScreen targeting that role's id.
                TopBar(onBack = { AppNavigator.pop() }, title = "角色详情", trailing = detail?.takeIf { !it.isMine }?.let { d ->
                    { Text("举报", color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp, modifier = Modifier.clickable { AppNavigator.push(InformScreen(ReportTarget.AiRole(d.roleId))) }.padding(8.dp)) }
                })

                // Copying the delegated state into a local val lets Kotlin smart-cast d to
                // non-null in the else branch.
                val d = detail
                when {
                    // The spinner shows only while loading with no detail yet; if a detail is
                    // already present during a reload, the content stays on screen.
                    isLoading && d == null -> Box(
                        Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = Color(0xFFB388FF)) }

                    // Reached when loading has finished and there is still no detail, which covers
                    // both a missing role and a failed load.
                    d == null -> Box(
                        Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                "角色不存在或已被删除",
                                color = Color.White.copy(alpha = 0.7f),
                                fontSize = 15.sp,
                            )
                            Spacer(Modifier.height(6.dp))
                            Text(
                                "它可能已被作者删除或下架",
                                color = Color.White.copy(alpha = 0.4f),
                                fontSize = 12.sp,
                            )
                        }
                    }

                    else -> {
                        // weight(1f) makes this column take the height left over in the parent
                        // column, so BottomAction and the final spacer stay visible below the
                        // scrolling area.
                        Column(
                            Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 20.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Spacer(Modifier.height(8.dp))
                            // The cover is 55% of the content width, with aspectRatio width/height
                            // = 0.75. On a 360dp screen, the width after the 20dp side padding is
                            // 320dp, giving a cover 176dp wide and about 235dp tall.
                            RoleCoverImage(
                                url = d.coverOrAvatar,
                                name = d.name,
                                modifier = Modifier.fillMaxWidth(0.55f).aspectRatio(0.75f),
                                videoUrl = d.coverVideoUrl,
                            )
                            Spacer(Modifier.height(16.dp))
                            // A blank name falls back to a placeholder title instead of an empty
                            // line.
                            Text(
                                text = d.name.ifBlank { "未命名角色" },
                                color = Color.White,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                            )
                            Spacer(Modifier.height(10.dp))
                            MetaRow(voiceName = d.voiceName)
                            Spacer(Modifier.height(10.dp))
                            AiGeneratedBadge()

                            // Each spacer sits inside its own if block, so a hidden section leaves
                            // no extra gap.
                            if (d.persona.isNotBlank()) {
                                Spacer(Modifier.height(20.dp))
                                DetailSection(title = "人设", body = d.persona)
                            }
                            if (d.worldview.isNotBlank()) {
                                Spacer(Modifier.height(14.dp))
                                DetailSection(title = "背景设定", body = d.worldview)
                            }

                            Spacer(Modifier.height(28.dp))
                        }
                        // Action area stays pinned below the scrolling content
                        BottomAction(
                            canTalk = d.canTalk,
                            isMine = d.isMine,
                            publishStatus = d.publishStatus,
                            busy = isSubmitting,
                            onPublish = { model.setPublish(true) },
                        )
                        Spacer(Modifier.height(32.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun BottomAction(
    canTalk: Boolean,
    isMine: Boolean,
    publishStatus: Int,
    busy: Boolean,
    onPublish: () -> Unit,
) {
    // A role that can talk gets no action area at all. Otherwise, the owner's role in any status
    // other than 1 or 3 gets a publish button; its label switches and its click is ignored while
    // busy. Every other case gets a non-clickable hint.
    if (canTalk) return
    // Status 1 = restricted, 3 = under review
    if (isMine && publishStatus != 1 && publishStatus != 3) {
        // 自己的角色：一键发布
        PrimaryActionButton(
            if (busy) "处理中…" else "发布，让更多人刷到",
            { if (!busy) onPublish() },
        )
    } else {
        // !isMine is checked first, so a role owned by someone else shows the generic message
        // whatever its status; status only selects the text for the owner's own role.
        val text = when {
            !isMine -> "该角色暂时无法聊天"
            publishStatus == 3 -> "审核中，通过后其他人才能看到并开聊"
            publishStatus == 1 -> "该角色已被限制，暂时无法聊天"
            else -> "已下架，重新上架后才能开始聊天"
        }
        // The corner radius of 26dp is half the 52dp height, so both ends of the hint are fully
        // rounded.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 48.dp)
                .height(52.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(Color.White.copy(alpha = .07f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(text, color = Color.White.copy(alpha = .45f), fontSize = 14.sp)
        }
    }
}

@Composable
private fun MetaRow(voiceName: String) {
    // A blank voice name renders nothing, not even an empty row.
    if (voiceName.isBlank()) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MetaChip("音色 · $voiceName")
    }
}

@Composable
private fun MetaChip(text: String) {
    // A 999dp radius is larger than half of any chip height, and RoundedCornerShape clamps it,
    // which yields a full capsule. Clipping before the background keeps the tint inside that
    // shape.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Color.White.copy(alpha = .08f))
            .padding(horizontal = 10.dp, vertical = 5.dp),
    ) {
        Text(text, color = Color.White.copy(alpha = .65f), fontSize = 11.sp)
    }
}

@Composable
private fun DetailSection(title: String, body: String) {
    // Because the padding comes after clip and background, the 14dp inset lies inside the tinted
    // rounded card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = .06f))
            .padding(14.dp),
    ) {
        // The title reuses the same purple accent as the loading spinner.
        Text(title, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFFB388FF))
        Spacer(Modifier.height(6.dp))
        Text(
            body,
            color = Color.White.copy(alpha = .86f),
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )
    }
}
