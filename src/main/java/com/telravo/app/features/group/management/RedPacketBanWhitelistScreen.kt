/*
 * Shows a screen where a whitelist for one group can be switched on or off, its members removed or
 * added, and the result saved. Content reads seven state flows from a screen model built for
 * groupId, and recomposes whenever any of them emits. Every edit (toggle, remove, add through the
 * picker) is handed to the model, and the UI only draws whatever state the model then exposes. The
 * member picker dialog sits outside the main column and appears whenever showMemberPicker is true.
 */
package com.telravo.app.features.group.management

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

/**
 * groupId is the only input the screen takes, and it is used only to build the screen model.
 */
class RedPacketBanWhitelistScreen(private val groupId: String) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // rememberScreenModel keeps one model per screen instance across recompositions, so the
        // factory lambda runs only when no model is stored yet and loaded state is not rebuilt on
        // every frame.
        val screenModel = rememberScreenModel { RedPacketBanWhitelistScreenModel(groupId) }

        // Each delegate reads the flow's current value, and any new emission recomposes Content
        // with the updated value.
        val enabled by screenModel.enabled.collectAsState()
        val whitelistMembers by screenModel.whitelistMembers.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isSaving by screenModel.isSaving.collectAsState()
        val showMemberPicker by screenModel.showMemberPicker.collectAsState()
        val allMembers by screenModel.allMembers.collectAsState()
        val membersLoading by screenModel.membersLoading.collectAsState()

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(BgGray)
        ) {
            TopBar(
                enabled = enabled,
                isSaving = isSaving,
                onBack = { navigator.pop() },
                onSave = { if (!isLoading) screenModel.save { navigator.pop() } }
            )

            // While loading, a centered spinner replaces everything below the top bar, and the top
            // bar stays usable for going back.
            if (isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = AccentIndigo, strokeWidth = 3.dp)
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp)
                ) {
                    Spacer(Modifier.height(16.dp))

                    // 开关卡片
                    WhitelistSwitchCard(
                        enabled = enabled,
                        onToggle = { screenModel.toggleEnabled(it) }
                    )

                    Spacer(Modifier.height(16.dp))

                    // 白名单成员列表（仅开关打开时展示）
                    AnimatedVisibility(visible = enabled) {
                        Column {
                            // 标题行
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "白名单成员",
                                    color = TextPrimary,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                Spacer(Modifier.weight(1f))
                                Text(
                                    text = "${whitelistMembers.size}人",
                                    color = TextTertiary,
                                    fontSize = 13.sp
                                )
                            }

                            Spacer(Modifier.height(10.dp))

                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(SurfaceWhite),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // An empty list shows a placeholder text instead of rows, while
                                // the add button below still stays available.
                                if (whitelistMembers.isEmpty()) {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 40.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            text = "暂未添加成员",
                                            color = TextTertiary,
                                            fontSize = 14.sp
                                        )
                                    }
                                } else {
                                    Column {
                                        whitelistMembers.forEachIndexed { index, member ->
                                            WhitelistMemberRow(
                                                member = member,
                                                onRemove = { screenModel.removeMember(member.userId) }
                                            )
                                            // Dividers go only between rows: with three members,
                                            // indices 0 and 1 get one and lastIndex 2 does not,
                                            // giving two dividers, indented 60.dp from the start.
                                            if (index < whitelistMembers.lastIndex) {
                                                Box(
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .padding(start = 60.dp)
                                                        .height(0.5.dp)
                                                        .background(DividerColor)
                                                )
                                            }
                                        }
                                    }
                                }
                            }

                            Spacer(Modifier.height(12.dp))

                            // This only asks the model to open the picker; the dialog itself is
                            // drawn at the end of Content once showMemberPicker becomes true.
                            AddMemberButton(onClick = { screenModel.openMemberPicker() })
                        }
                    }
                }
            }
        }

        // 成员选择弹框
        if (showMemberPicker) {
            // existingUserIds is rebuilt from the current whitelist on each recomposition so the
            // dialog can tell which members are already added; the confirmed ids go straight to
            // addMembers, and dismissing goes to closeMemberPicker.
            MemberPickerDialog(
                allMembers = allMembers,
                isLoading = membersLoading,
                existingUserIds = whitelistMembers.map { it.userId }.toSet(),
                onDismiss = { screenModel.closeMemberPicker() },
                onConfirm = { newIds -> screenModel.addMembers(newIds) }
            )
        }
    }
}
