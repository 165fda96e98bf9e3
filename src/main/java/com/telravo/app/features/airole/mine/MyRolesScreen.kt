/*
 * Shows the user's own AI role cards in a two-column grid and pages in more cards as the user
 * scrolls near the end. All list, paging and submit state comes from flows on MyRolesScreenModel.
 * Two local targets decide which overlay is visible: a long press sets actionsTarget and opens the
 * actions sheet, and choosing delete there clears it and sets deleteTarget, which opens the
 * confirm dialog. Confirming clears deleteTarget and calls screenModel.delete. Cards with
 * auditStatus 2 are also gathered into a full-width banner at the top of the grid, where each one
 * links straight to its editor.
 */
package com.telravo.app.features.airole.mine

import androidx.compose.ui.text.style.TextAlign
import com.telravo.app.core.ui.AppBottomSheet
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.airole.components.ROLE_GRID_GAP
import com.telravo.app.features.airole.components.ROLE_GRID_PAGE_PADDING
import com.telravo.app.features.airole.components.RoleCardItem
import com.telravo.app.features.airole.components.RoleEmptyWorks
import com.telravo.app.features.airole.edit.RoleEditScreen
import com.telravo.app.features.airole.feed.RoleFeedScreen
import com.telravo.app.features.aivoice.components.TopBar
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Add
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import com.telravo.app.api.model.auditReasonText

/**
 * When embedded is true, both the top bar and the status-bar top padding are dropped, so the
 * screen can sit inside a parent layout that already handles them.
 */
class MyRolesScreen(private val embedded: Boolean = false) : Screen {

    @Composable
    override fun Content() {
        // The model is created once for this screen and reused across recompositions, so paging
        // progress survives redraws.
        val screenModel = rememberScreenModel { MyRolesScreenModel() }
        val roles by screenModel.roles.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isLoadingMore by screenModel.isLoadingMore.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        val isSubmitting by screenModel.isSubmitting.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        val gridState = rememberLazyGridState()
        // A non-null value shows the actions sheet for that card. The handlers below always clear
        // it before setting deleteTarget, so the sheet and the dialog never show together.
        var actionsTarget by remember { mutableStateOf<AiRoleCard?>(null) }
        var deleteTarget by remember { mutableStateOf<AiRoleCard?>(null) }
        // This is recomputed only when the roles list changes. An empty result leaves the banner
        // item out of the grid entirely.
        val rejectedRoles = remember(roles) { roles.filter { it.auditStatus == 2 } }

        val density = LocalDensity.current
        // The status-bar inset is converted to Dp and used as top padding only when the screen is
        // not embedded.
        val statusBarHeight = with(density) { WindowInsets.statusBars.asPaddingValues().calculateTopPadding() }

        // Pull-up load more: check if near the last visible item
        val nearBottom by remember {
            // derivedStateOf emits only when the boolean flips, not on every scroll frame. It
            // returns false when nothing is visible. totalItemsCount includes the banner and
            // footer items. For example, with 20 items in total, the value becomes true once the
            // last visible index reaches 16.
            derivedStateOf {
                val lastVisible = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return@derivedStateOf false
                lastVisible >= gridState.layoutInfo.totalItemsCount - 4
            }
        }

        // The effect restarts only when nearBottom or hasMore changes. So one stretch where both
        // are true triggers a single loadMore call, and another call needs one of the keys to
        // change first.
        LaunchedEffect(nearBottom, hasMore) {
            if (nearBottom && hasMore) screenModel.loadMore()
        }

        // The outer Box lets the actions sheet draw on top of the column.
        Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
            Column(modifier = Modifier.fillMaxSize().padding(top = if (embedded) 0.dp else statusBarHeight)) {
                // Top bar (hidden when embedded)
                if (!embedded) TopBar(
                    onBack = { AppNavigator.pop() },
                    title = "我的作品",
                    trailing = {
                        val interaction = remember { MutableInteractionSource() }
                        Box(
                            modifier = Modifier.size(40.dp).clip(CircleShape).background(Color.Black).clickable(interactionSource = interaction, indication = null) { navigator.push(RoleEditScreen()) },
                            contentAlignment = Alignment.Center,
                        ) { Icon(Iconsax.Outline.Add, contentDescription = "创作角色", modifier = Modifier.size(20.dp), tint = Color.White) }
                    },
                    titleColor = Color(0xFF1F2937), backIconTint = Color(0xFF1F2937),
                )

                // Count
                Text(
                    text = if (roles.isEmpty()) "" else "${roles.size} 作品",
                    modifier = Modifier.fillMaxWidth().padding(horizontal = ROLE_GRID_PAGE_PADDING),
                    color = Color(0xFF111827), fontSize = 13.sp, fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(10.dp))

                // The order of these checks matters. The full-screen spinner shows only on a first
                // load with no cards. A reload with cards already present keeps the grid visible.
                // An empty list that is not loading shows the empty placeholder.
                when {
                    isLoading && roles.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Color(0xFFB388FF))
                    }
                    roles.isEmpty() -> RoleEmptyWorks(modifier = Modifier.padding(top = 60.dp))
                    else -> LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.fillMaxSize(),
                        state = gridState,
                        contentPadding = PaddingValues(start = ROLE_GRID_PAGE_PADDING, end = ROLE_GRID_PAGE_PADDING, top = 4.dp, bottom = 40.dp),
                        verticalArrangement = Arrangement.spacedBy(ROLE_GRID_GAP),
                        horizontalArrangement = Arrangement.spacedBy(ROLE_GRID_GAP),
                    ) {
                        // ── Rejected roles notification banner ──
                        if (rejectedRoles.isNotEmpty()) {
                            // maxLineSpan stretches the banner across both columns. The footer
                            // items below use the same span.
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                RejectedBanner(
                                    roles = rejectedRoles,
                                    onEdit = { role -> navigator.push(RoleEditScreen(roleId = role.roleId)) },
                                )
                            }
                        }
                        // roleId must be unique within roles, because lazy grids reject duplicate
                        // keys. Stable keys keep each card's item state attached to it when pages
                        // are appended or cards are removed.
                        items(roles, key = { it.roleId }) { role ->
                            RoleCardItem(
                                role,
                                onClick = { navigator.push(RoleFeedScreen(role = role, canEdit = true)) },
                                onLongClick = { actionsTarget = role },
                                modifier = Modifier.fillMaxWidth(),
                                showPublishBadge = true,
                            )
                        }
                        // Load more indicator
                        if (isLoadingMore) {
                            // The footer shows a small spinner while another page loads. Once
                            // hasMore is false it shows the end-of-list text. When more pages
                            // exist but none is loading, no footer is shown.
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color(0xFFB388FF), strokeWidth = 2.dp)
                                }
                            }
                        } else if (!hasMore) {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                                    Text("· 都在这里了 ·", color = Color(0xFF9CA3AF), fontSize = 11.sp, fontWeight = FontWeight.Medium)
                                }
                            }
                        }
                    }
                }
            }

            // Actions sheet
            actionsTarget?.let { role ->
                key(role.roleId) {
                    // key(role.roleId) resets the sheet's internal state when a different card is
                    // targeted. Every callback clears actionsTarget first, so the sheet closes
                    // before navigation or the model call. The toggle sends the opposite of the
                    // current state: publishStatus 1 sends false, and any other value, such as 0,
                    // sends true.
                    AiRoleActionsSheet(roleName = role.name, publishStatus = role.publishStatus, isSubmitting = isSubmitting,
                        onEdit = { actionsTarget = null; navigator.push(RoleEditScreen(roleId = role.roleId)) },
                        onToggle = { actionsTarget = null; screenModel.setPublish(role.roleId, role.publishStatus != 1) },
                        onDelete = { actionsTarget = null; deleteTarget = role },
                        onDismiss = { actionsTarget = null },
                    )
                }
            }
        }

        // Delete confirm
        deleteTarget?.let { role ->
            IosConfirmDialog(
                title = "删除作品",
                message = "删除后「${role.name}」会从广场和你自己的作品里消失，且无法恢复。只想暂时不让人看到的话，用「下架」。",
                confirmText = "删除",
                confirmColor = Color(0xFFE53935),
                enabled = !isSubmitting,
                onConfirm = { deleteTarget = null; screenModel.delete(role.roleId) },
                onDismiss = { deleteTarget = null },
            )
        }
    }
}

// 未通过审核整块红提示（原因 + 「去修改」）
@Composable
private fun RejectedBanner(roles: List<AiRoleCard>, onEdit: (AiRoleCard) -> Unit) {
    // The banner has one header with the count of cards, followed by a white sub-card for each
    // role. Each sub-card shows the name, the readable reason and a button that passes that card
    // to onEdit.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFFFF7ED))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text(text = "${roles.size} 个作品未通过审核", color = Color(0xFF9A3412), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // A 10dp spacer comes before every sub-card, including the first, which separates the
        // first sub-card from the header.
        roles.forEach { card ->
            Spacer(Modifier.height(10.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                Text(text = card.name, color = Color(0xFF111827), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(3.dp))
                // The raw auditReason is turned into display text by auditReasonText rather than
                // shown directly.
                Text(text = auditReasonText(card.auditReason), color = Color(0xFF6B7280), fontSize = 12.sp, lineHeight = 18.sp)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // 「去修改」按钮：无点击水波纹，点后进入角色编辑
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color(0xFF7C5CFF))
                            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onEdit(card) }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                    ) {
                        Text(text = "去修改", color = Color.White, fontSize = 12.sp)
                    }
                    Spacer(Modifier.width(10.dp))
                    Text(text = "修改后重新发布，会重新进入审核", color = Color(0xFF9CA3AF), fontSize = 11.sp)
                }
            }
        }
    }
}

/** 长按作品弹出的操作：编辑、发布 / 下架、删除。 */
@Composable
private fun AiRoleActionsSheet(
    roleName: String,
    publishStatus: Int,
    isSubmitting: Boolean,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A blank role name falls back to a placeholder title, so the sheet never shows an empty
    // heading.
    AppBottomSheet(title = roleName.ifBlank { "未命名角色" }, onDismiss = onDismiss, cancelText = "取消") {
        // Edit stays enabled while a request is submitting. Toggle and delete are disabled until
        // isSubmitting clears, so neither can be tapped again while a request is in flight.
        ActionsSheetRow("编辑", Color(0xFF111827), true, onEdit)
        // The label follows the same rule as onToggle: publishStatus 1 shows the take-down action,
        // and any other value shows the publish action.
        ActionsSheetRow(if (publishStatus == 1) "下架" else "发布", Color(0xFF111827), !isSubmitting, onToggle)
        ActionsSheetRow("删除", Color(0xFFEF4444), !isSubmitting, onDelete)
    }
}

/**
 * A disabled row is drawn in grey, and clickable(enabled = false) ignores its taps. Because
 * padding comes after clickable, the whole padded row is the touch target, not just the text.
 */
@Composable
private fun ActionsSheetRow(label: String, color: Color, enabled: Boolean, onClick: () -> Unit) {
    Text(
        label,
        color = if (enabled) color else Color(0xFF9CA3AF),
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 14.dp),
    )
}
