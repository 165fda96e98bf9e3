/*
 * Renders one conversation-list row by branching on the ListEntry variant and, for fixed entries,
 * on their FixedKind, then passing row data and action callbacks to the matching row composable.
 * Every menu-bearing row shares the single openRowKey state: a row's menu counts as open when
 * openRowKey holds that row's key (item.key, conversationID or stableKey), so opening one menu
 * closes any other. Callbacks are wrapped in remember so the rows get the same lambda instances
 * across recompositions while the remember keys are unchanged. Actions go to
 * ConversationListScreenModel, AiRoleConversationManager or the separate action objects.
 */
package com.telravo.app.features.home.conversation.v2

import com.telravo.app.features.airole.recent.AiRoleConversationManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.home.conversation.ConversationListScreenModel

/**
 * draftMap maps a conversationID to its unsaved draft text; onOpenOfficialService handles taps on
 * official-service rows instead of a screen-model call.
 */
@Composable
internal fun ConversationListItemContent(
    item: ListEntry,
    screenModel: ConversationListScreenModel,
    navigator: Navigator,
    openRowKey: MutableState<String?>,
    draftMap: State<Map<String, String>>,
    onOpenOfficialService: (ListEntry.Fixed) -> Unit,
) {
    when (item) {
        is ListEntry.Fixed -> {
            when (item.kind) {
                // These four kinds render as FixedPinRow, whose menu offers only mark-read and
                // pin.
                FixedKind.INTERACTION,
                FixedKind.FOLLOWER,
                FixedKind.MERCHANT_NOTICE,
                FixedKind.SHOP_NOTICE -> {
                    val unread = item.unreadCount
                    val pinned = item.pinned
                    // Menu action callbacks
                    val isMenuOpen = openRowKey.value == item.key
                    // Toggle example: if openRowKey holds this item.key, a tap sets it to null; if
                    // it holds another row's key or null, it becomes this key, closing that other
                    // menu.
                    val onToggleMenu = remember(item) {
                        { openRowKey.value = if (openRowKey.value == item.key) null else item.key }
                    }
                    // Remembered with no keys, so one lambda is created and kept for this call
                    // site.
                    val onDismissMenu = remember { { openRowKey.value = null } }
                    val onPinToggleFixed = remember(item) { ToggleFixedPinAction(screenModel, item) }
                    // The two steps are independent: a null serverMessageType skips the server
                    // clear, a null serviceAccountID skips the local one. The local conversation
                    // ID is "si_" plus the service account ID, so ID "42" gives "si_42", sent with
                    // an empty messageID.
                    val onMarkReadFixed = remember(screenModel, item) {
                        {
                            // 固定行清未读：先按 type 服务端清号，再本地清显示。
                            val type = item.serverMessageType
                            if (type != null) {
                                screenModel.markTypeAsRead(type)
                            }
                            val svcID = item.serviceAccountID
                            if (svcID != null) {
                                screenModel.updateConversationReadStatus(
                                    conversationID = "si_" + svcID,
                                    messageID = "",
                                )
                            }
                        }
                    }
                    FixedPinRow(
                        icon        = item.icon,
                        iconColor   = item.iconColor,
                        bgColor     = item.bgColor,
                        name        = item.name,
                        subtitle    = item.subtitle,
                        unreadCount = unread,
                        pinned      = pinned,
                        menuOpen    = isMenuOpen,
                        onToggleMenu = onToggleMenu,
                        onDismissMenu = onDismissMenu,
                        onMarkRead = onMarkReadFixed,
                        onPinToggle = onPinToggleFixed,
                        onClick = remember(item) { OpenFixedEntryAction(item) },
                    )
                }

                // Official service rows add a delete action, which hides the row through
                // HideOfficialAction, and hand taps to onOpenOfficialService.
                FixedKind.NEWS, FixedKind.REPORT_TEAM, FixedKind.PAY_TEAM -> {
                    // 官方服务号：菜单按 item.key 开合，与 Real 行共用 openRowKey。
                    val pinned = item.pinned
                    val isMenuOpen = openRowKey.value == item.key
                    val onToggleMenu = remember(item) {
                        { openRowKey.value = if (openRowKey.value == item.key) null else item.key }
                    }
                    val onDismissMenu = remember { { openRowKey.value = null } }
                    val onMarkUnreadFixed = remember(item) {
                        { }
                    }
                    val onDeleteFixed = remember(item) { HideOfficialAction(screenModel, item) }
                    val onPinToggleFixed = remember(screenModel, item) {
                        {
                            // 固定行置顶：带上 type 一并上报服务端。
                            val type = item.serverMessageType
                            if (type != null) {
                                // Pinning flips the current item.pinned and is reported with the
                                // row's serverMessageType; a row without one toggles by its key.
                                screenModel.setTypeAsTop(
                                    conversationID = item.key,
                                    setTop = !item.pinned,
                                    type = type,
                                )
                            } else {
                                // The action object is built and invoked at once inside the
                                // remembered lambda, so a new instance is made on each tap.
                                ToggleOfficialPinAction(screenModel, item)()
                            }
                        }
                    }
                    // Same server and local read clearing as the FixedPinRow branch, followed by a
                    // third step specific to official rows.
                    val onMarkReadFixed = remember(screenModel, item) {
                        {
                            // 固定行清未读：先按 type 服务端清号，再本地清显示。
                            val type = item.serverMessageType
                            if (type != null) {
                                screenModel.markTypeAsRead(type)
                            }
                            val svcID = item.serviceAccountID
                            if (svcID != null) {
                                screenModel.updateConversationReadStatus(
                                    conversationID = "si_" + svcID,
                                    messageID = "",
                                )
                            }
                            // Runs after the screen-model calls whether or not serverMessageType
                            // or serviceAccountID was null.
                            MarkOfficialReadAction(item)()
                        }
                    }
                    OfficialServiceRow(
                        item = item,
                        pinned = pinned,
                        menuOpen = isMenuOpen,
                        onToggleMenu = onToggleMenu,
                        onDismissMenu = onDismissMenu,
                        onMarkUnread = onMarkUnreadFixed,
                        onDeleteChat = onDeleteFixed,
                        onPinToggle = onPinToggleFixed,
                        onMarkRead = onMarkReadFixed,
                        onClick = { onOpenOfficialService(item) },
                    )
                }

                // Gift rows have no menu and never touch openRowKey; OpenGiftRecordAction is
                // passed as the tap handler itself.
                FixedKind.GIFT -> {
                    FixedConversationRow(
                        icon        = item.icon,
                        iconColor   = item.iconColor,
                        bgColor     = item.bgColor,
                        name        = item.name,
                        subtitle    = item.subtitle,
                        unreadCount = item.unreadCount,
                        onTap       = OpenGiftRecordAction,
                    )
                }
            }
        }
        is ListEntry.Real -> {
            val conv = item.conv
            // Only single chats (conversationType 1) qualify, either by a configured
            // customer-service user ID or by one of two display names. Example: type 1 with
            // showName "在线客服" is true even for an unconfigured userID; any other type is always
            // false.
            val isCustomerService = conv.conversationType == 1 && (
                AppConfig.CustomerService.isUser(conv.userID) ||
                conv.showName == "在线客服" || conv.showName == "在线客户"
            )
            // Draft precedence: a non-blank draftMap entry wins; a missing or blank entry falls
            // back to conv.draftText. Example: map "hi" gives "hi", map "  " gives conv.draftText.
            val menuDraft = draftMap.value[conv.conversationID]?.ifBlank { conv.draftText } ?: conv.draftText
            val isMenuOpen = openRowKey.value == conv.conversationID
            // Stable callbacks — remember so ConversationRowV2 can skip recomposition.
            val onToggleMenu = remember(conv) {
                { openRowKey.value = if (openRowKey.value == conv.conversationID) null else conv.conversationID }
            }
            val onDismissMenu = remember { { openRowKey.value = null } }
            // menuDraft is a key so that opening the conversation passes the current draft rather
            // than one captured in an earlier composition.
            val onClick = remember(conv, screenModel, navigator, menuDraft) {
                { screenModel.openConversation(conv, navigator, menuDraft) }
            }
            val onPinToggle = remember(screenModel, conv) {
                {
                    // Requests the inverse of the pin state the row was composed with.
                    screenModel.setConversationSwipeTop(conv, !conv.isPinned)
                }
            }
            val onDeleteChat = remember(screenModel, conv) {
                {
                    // Delete from the menu goes through clearConversationSwipe with this
                    // conversation.
                    screenModel.clearConversationSwipe(conv)
                }
            }
            val onMarkRead = remember(screenModel, conv) {
                {
                    // Mark-read is carried out by setConversationSwipeHidden with hidden = true
                    // and openAfter = false.
                    screenModel.setConversationSwipeHidden(conv, hidden = true, openAfter = false)
                }
            }
            ConversationRowV2(
                conv = conv,
                menuDraft = menuDraft,
                menuOpen = isMenuOpen,
                onToggleMenu = onToggleMenu,
                onDismissMenu = onDismissMenu,
                onClick = onClick,
                onPinToggle = onPinToggle,
                onDeleteChat = onDeleteChat,
                onMarkRead = onMarkRead,
                isCustomerService = isCustomerService,
            )
        }

        is ListEntry.AiRole -> {
            // AI role rows open their menu by stableKey, while their actions are keyed by the
            // card's roleId.
            val cardId = item.conv.card.roleId
            val conv = item.conv
            val isMenuOpen = openRowKey.value == item.stableKey
            // Stable per-row callbacks
            val onToggleMenu = remember(item) {
                { openRowKey.value = if (openRowKey.value == item.stableKey) null else item.stableKey }
            }
            val onDismissMenu = remember { { openRowKey.value = null } }
            // Keyed on item as well as cardId, so a changed item yields a new pin action instance.
            val onPinToggle = remember(cardId, item) { TogglePinAiRoleAction(cardId, item) }
            // Mark-read and delete are keyed only on cardId, so the same instances are reused
            // while the role ID stays the same.
            val onMarkRead = remember(cardId) { MarkAiRoleReadAction(cardId) }
            // Deleting an AI role chat hides the role's row.
            val onDeleteChat = remember(cardId) { HideAiRoleAction(cardId) }
            // Mark-unread calls AiRoleConversationManager directly rather than through an action
            // object.
            val onMarkUnread = remember(cardId) {
                { AiRoleConversationManager.markUnread(cardId) }
            }
            AiRoleConversationRow(
                conv = conv,
                menuOpen = isMenuOpen,
                onToggleMenu = onToggleMenu,
                onDismissMenu = onDismissMenu,
                onPinToggle = onPinToggle,
                onMarkRead = onMarkRead,
                onDeleteChat = onDeleteChat,
                onMarkUnread = onMarkUnread,
                onClick = remember(cardId, item) { OpenRoleFeedAction(cardId, item) },
            )
        }
    }
}
