/*
 * Renders one row of the chat LazyColumn from a flat list of ChatListItem entries, either a time
 * divider or a message row. The class holds every input the rows need: avatar URLs, group role
 * flags, multi-select state, the highlight animation and a large set of callbacks, so the list can
 * call one instance for each index through invoke. For a message, invoke wraps the row in a Box
 * that is tinted while it is the highlighted message, then walks a top-down when on contentType
 * (and, for most typed cards, a non-null payload field) to pick a renderer. Most rich types go
 * through BaseMessageItem, which receives the shared chrome arguments and menu callbacks and takes
 * the type-specific body as its trailing lambda, while notification-style types render stand-alone
 * cards without it. Anything unmatched lands in the generic bubble, whose quote tap resolves the
 * quoted id back to an entry in items and hands it to jumpToOrigin.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.telravo.app.features.chat.ChatListItem
import com.telravo.app.features.chat.MessageContentType
import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.location.LocationMessageItem
import com.telravo.app.features.chat.widgets.message_type.AiRoleShareMessageItem
import com.telravo.app.features.chat.widgets.message_type.CirclePostShareMessageItem
import com.telravo.app.features.chat.widgets.message_type.ContactCardMessageItem
import com.telravo.app.features.chat.widgets.message_type.DramaShareMessageItem
import com.telravo.app.features.chat.widgets.message_type.ProductShareMessageItem
import com.telravo.app.features.chat.widgets.message_type.RedPacketMessageItem
import com.telravo.app.features.chat.widgets.message_type.ShopOrderShareMessageItem
import com.telravo.app.features.chat.widgets.message_type.TransferMessageItem
import com.telravo.app.features.groupbuy.share.GroupBuyDealShareMessageItem
import com.telravo.app.features.groupbuy.share.GroupBuyOrderShareMessageItem
import com.telravo.app.features.groupbuy.share.GroupBuyVoucherShareMessageItem
import com.telravo.app.features.chat.widgets.message_type.BaseMessageItem
import com.telravo.app.features.chat.widgets.message_type.RewardMessageItem
import com.telravo.app.features.chat.widgets.message_type.MessageRecordItem
import com.telravo.app.features.chat.widgets.message_type.BusinessNotificationCard
import com.telravo.app.features.chat.widgets.message_type.FriendVerifyTipItem
import com.telravo.app.features.chat.widgets.message_type.GiftMessageItem
import com.telravo.app.features.chat.widgets.message_type.GiftNotificationCard
import com.telravo.app.features.chat.widgets.message_type.NotificationMessageItem
import com.telravo.app.features.chat.widgets.message_type.RedPacketClaimNotifyItem
import com.telravo.app.features.chat.widgets.message_type.SystemBroadcastCard

import dev.chrisbanes.haze.HazeState

/**
 * LazyColumn item body: time headers vs message rows.
 */
internal class ChatMessageListItemContent(
    private val items: List<ChatListItem>,
    private val highlightAlpha: Animatable<Float, AnimationVector1D>,
    private val highlightMsgId: MutableState<String?>,
    private val isMultiSelectMode: Boolean,
    private val selectedMessageIds: Set<String>,
    private val selfFaceUrl: String,
    private val peerFaceUrl: String,
    private val groupOwnerID: String,
    private val isAdminOrOwner: Boolean,
    private val showReadReceipt: Boolean,
    private val onCopy: (MessageItemUI) -> Unit,
    private val onForward: (MessageItemUI) -> Unit,
    private val onQuote: (MessageItemUI) -> Unit,
    private val onFavorite: (MessageItemUI) -> Unit,
    private val onDelete: (MessageItemUI) -> Unit,
    private val onRevoke: (MessageItemUI) -> Unit,
    private val onMultiSelect: (MessageItemUI) -> Unit,
    private val onToggleSelect: (MessageItemUI) -> Unit,
    private val onMessageRecordClick: (MessageItemUI) -> Unit,
    private val onAtMention: (String, String, String) -> Unit,
    private val onTransferTo: (String, String, String) -> Unit,
    private val onAvatarClick: (String, String, String?) -> Unit,
    private val hazeState: HazeState,
    private val onBlurConsumerVisibilityChanged: (Boolean) -> Unit,
    private val onNewsNotificationClick: ((MessageItemUI) -> Unit)?,
    private val onNotificationClick: (MessageItemUI) -> Unit,
    private val onRetry: (MessageItemUI) -> Unit,
    private val onRedPacketClick: (MessageItemUI) -> Unit,
    private val onTransferClick: (MessageItemUI) -> Unit,
    private val onContactCardClick: (MessageItemUI) -> Unit,
    private val onCirclePostShareClick: (MessageItemUI) -> Unit,
    private val onDramaShareClick: (MessageItemUI) -> Unit,
    private val onProductShareClick: (MessageItemUI) -> Unit,
    private val onAiRoleShareClick: (MessageItemUI) -> Unit,
    private val onShopOrderShareClick: (MessageItemUI) -> Unit,
    private val onLocationClick: (MessageItemUI) -> Unit,
    private val onSystemBroadcastClick: ((MessageItemUI) -> Unit)?,
    private val onSendFriendVerify: () -> Unit,
    private val allPictureUrls: List<String>,
    private val onGroupBuyDealShareClick: (MessageItemUI) -> Unit,
    private val onGroupBuyVoucherShareClick: (MessageItemUI) -> Unit,
    private val onGroupBuyOrderShareClick: (MessageItemUI) -> Unit,
    private val onRtcCallClick: (MessageItemUI) -> Unit,
    private val jumpToOrigin: (MessageItemUI) -> Unit
) {
    // The operator form lets the caller use the instance like a function of (scope, index), for
    // example inside a LazyColumn items block. Only index is read, and the result is emitted
    // composition rather than a return value. Because highlightMsgId.value and
    // highlightAlpha.value are both read during composition, a change to either one recomposes the
    // row, which is what drives the fading highlight frame by frame.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, because an out-of-range value throws
        // IndexOutOfBoundsException. The item count given to the lazy list therefore has to be
        // items.size of this same list instance, not of a newer or older copy.
        val listItem = items[index]
        // A TimeHeader renders only a TimeDivider with its label and gets no highlight tint,
        // selection state or callbacks. Msg entries take the full message path below.
        when (listItem) {
            is ChatListItem.TimeHeader -> TimeDivider(listItem.label)

            is ChatListItem.Msg -> {
                // Everything below keys off this MessageItemUI: its contentType selects the
                // renderer, and its clientMsgID drives both the highlight and the multi-select
                // check.
                val item = listItem.item
                // Types 118, 200 and everything from 1000 up fall back to a plain notification row
                val isNewsNotification = item.contentType >= 1000 || item.contentType == 118 || item.contentType == 200
                // The jumped-to message gets a fading tinted background
                val isHighlighted = item.clientMsgID == highlightMsgId.value
                // Rows that are not highlighted get alpha 0f, so the tint drawn below is fully
                // transparent. Only the row whose clientMsgID equals highlightMsgId follows the
                // animation. If highlightAlpha currently holds 0.4f, that row's tint is the indigo
                // colour at 40 percent opacity, and as the animation value changes the row
                // recomposes with the new alpha.
                val bgAlpha = if (isHighlighted) highlightAlpha.value else 0f
                // The Box spans the full width and clips to a 12dp rounded shape before drawing
                // the background, so the tint has rounded corners. Because padding comes after
                // background in the modifier chain, the tint also covers the 2dp vertical bands,
                // and only the content is inset.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFF6366F1).copy(alpha = bgAlpha))
                        .padding(vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Branches are tried top to bottom and the first true one wins, so their order
                    // carries meaning. The specific checks for 1002, for 1000 with
                    // systemBroadcastInfo and for 1098 must stay above isNewsNotification, or they
                    // would render as plain notifications. Branches that pair a type with a
                    // payload check fall through when the payload is null. For example, a 205 item
                    // with null redPacketInfo matches nothing specific and reaches the generic
                    // bubble in else, while a 2001 item without businessNotificationInfo reaches
                    // isNewsNotification because 2001 >= 1000.
                    when {
                        // 201 and 204 render outside BaseMessageItem, so none of the arguments it
                        // receives reach these rows: no avatar URLs, no menu callbacks and no
                        // isSelected. They also need no payload check here, because the branch
                        // tests only the type number.
                        item.contentType == 201 -> GiftMessageItem(item)

                        // Only the item is passed, and no callback from this class is wired to
                        // this card.
                        item.contentType == 204 -> GiftNotificationCard(item = item)

                        // Type 203 is the only branch that forwards onMessageRecordClick, and it
                        // passes no onRetry. It also hands over the stored menu callbacks directly
                        // instead of wrapping them in lambdas, which calls the same functions
                        // either way.
                        item.contentType == 203 -> {
                            // Every BaseMessageItem call computes selection the same way.
                            // isSelected is true only in multi-select mode and only when
                            // selectedMessageIds holds this clientMsgID, so leftover ids in the
                            // set never mark a row outside that mode. onToggleSelect is bound to
                            // this item, so the child receives a callback with no arguments.
                            BaseMessageItem(
                                item = item,
                                selfFaceUrl = selfFaceUrl,
                                peerFaceUrl = peerFaceUrl,
                                groupOwnerID = groupOwnerID,
                                isAdminOrOwner = isAdminOrOwner,
                                showReadReceipt = showReadReceipt,
                                onCopy = onCopy, onForward = onForward, onQuote = onQuote,
                                onFavorite = onFavorite, onDelete = onDelete,
                                onRevoke = onRevoke, onMultiSelect = onMultiSelect,
                                isMultiSelectMode = isMultiSelectMode,
                                isSelected = isMultiSelectMode && selectedMessageIds.contains(item.clientMsgID),
                                onToggleSelect = { onToggleSelect(item) },
                                onMessageRecordClick = onMessageRecordClick,
                                onAtMention = onAtMention, onTransferTo = onTransferTo,
                                onAvatarClick = onAvatarClick,
                                hazeState = hazeState,
                                onBlurConsumerVisibilityChanged = onBlurConsumerVisibilityChanged
                            ) {
                                // The record body is passed as the trailing content lambda, and
                                // BaseMessageItem decides where inside its chrome it is placed.
                                MessageRecordItem(item)
                            }
                        }

                        // 2001 is caught here only when a businessNotificationInfo payload is
                        // present. Without it, the item falls through to isNewsNotification
                        // further down.
                        item.contentType == 2001 && item.businessNotificationInfo != null -> {
                            // onNewsNotificationClick is optional. When it is null, onClick is
                            // null too; otherwise it becomes a no-argument closure bound to this
                            // item. onNotificationClick is passed unwrapped and keeps its
                            // MessageItemUI parameter.
                            BusinessNotificationCard(
                                item = item,
                                onClick = onNewsNotificationClick?.let { { it(item) } },
                                onNotificationClick = onNotificationClick
                            )
                        }
                        // From here on, each typed branch requires both the type number and its
                        // matching payload, so the body renderer only sees items whose payload is
                        // present.
                        item.contentType == 205 && item.redPacketInfo != null -> {
                            // The common arguments repeat in each payload branch. Across 205, 206,
                            // 207, 212, 219, 213, 214, 215 and location, the arguments differ only
                            // in which card click is bound, here onRedPacketClick. Retry and card
                            // clicks are bound to this item, while the menu callbacks are
                            // forwarded as lambdas that take the MessageItemUI the child supplies.
                            BaseMessageItem(
                                item = item, selfFaceUrl = selfFaceUrl, peerFaceUrl = peerFaceUrl,
                                groupOwnerID = groupOwnerID,
                                isAdminOrOwner = isAdminOrOwner,
                                showReadReceipt = showReadReceipt,
                                onRetry = { onRetry(item) }, onCopy = { onCopy(it) },
                                onForward = { onForward(it) },
                                onQuote = { onQuote(it) },
                                onFavorite = { onFavorite(it) },
                                onDelete = { onDelete(it) },
                                onRevoke = { onRevoke(it) },
                                onMultiSelect = { onMultiSelect(it) },
                                isMultiSelectMode = isMultiSelectMode,
                                isSelected = isMultiSelectMode && selectedMessageIds.contains(item.clientMsgID),
                                onToggleSelect = { onToggleSelect(item) },
                                onRedPacketClick = { onRedPacketClick(item) },
                                onAtMention = onAtMention, onTransferTo = onTransferTo,
                                onAvatarClick = onAvatarClick,
                                hazeState = hazeState,
                                onBlurConsumerVisibilityChanged = onBlurConsumerVisibilityChanged
                            ) {
                                // The body receives only the item, and the tap callback goes to
                                // BaseMessageItem through onRedPacketClick.
                                RedPacketMessageItem(item)
                            }
                        }

                        // 206 needs transferInfo. With a null payload the item falls to the
                        // generic bubble in else.
                        item.contentType == 206 && item.transferInfo != null -> {
                            // Same wiring as the 205 branch, with onTransferClick bound to this
                            // item as the card click.
                            BaseMessageItem(
                                item = item, selfFaceUrl = selfFaceUrl, peerFaceUrl = peerFaceUrl,
                                groupOwnerID = groupOwnerID,
                                isAdminOrOwner = isAdminOrOwner,
                                showReadReceipt = showReadReceipt,
                                onRetry = { onRetry(item) }, onCopy = { onCopy(it) },
                                onForward = { onForward(it) },
                                onQuote = { onQuote(it) },
                                onFavorite = { onFavorite(it) },
                                onDelete = { onDelete(it) },
                                onRevoke = { onRevoke(it) },
                                onMultiSelect = { onMultiSelect(it) },
                                isMultiSelectMode = isMultiSelectMode,
                                isSelected = isMultiSelectMode && selectedMessageIds.contains(item.clientMsgID),
                                onToggleSelect = { onToggleSelect(item) },
                                onTransferClick = { onTransferClick(item) },
                                onAtMention = onAtMention, onTransferTo = onTransferTo,
                                onAvatarClick = onAvatarClick,
                                hazeState = hazeState,
                                onBlurConsumerVisibilityChanged = onBlurConsumerVisibilityChanged
                            ) {
                                // The body takes only the item, so any card tap reaches the caller
                                // through the onTransferClick given above.
                                TransferMessageItem(item)
                            }
                        }

                        // 207 is matched only with contactCardInfo present; otherwise it falls to
                        // else.
                        item.contentType == 207 && item.contactCardInfo != null -> {
                            // onContactCardClick is bound to this item as the card click. Every
                            // other argument matches the payload branches above.
                            BaseMessageItem(
                                item = item, selfFaceUrl = selfFaceUrl, peerFaceUrl = peerFaceUrl,
                                groupOwnerID = groupOwnerID,
                                isAdminOrOwner = isAdminOrOwner,
                                showReadReceipt = showReadReceipt,
                                onRetry = { onRetry(item) }, onCopy = { onCopy(it) },
                                onForward = { onForward(it) },
                                onQuote = { onQuote(it) },
                                onFavorite = { onFavorite(it) },
                                onDelete = { onDelete(it) },
                                onRevoke = { onRevoke(it) },
                                onMultiSelect = { onMultiSelect(it) },
                                isMultiSelectMode = isMultiSelectMode,
                                isSelected = isMultiSelectMode && selectedMessageIds.contains(item.clientMsgID),
                                onToggleSelect = { onToggleSelect(item) },
                                onContactCardClick = { onContactCardClick(item) },
                                onAtMention = onAtMention, onTransferTo = onTransferTo,
                                onAvatarClick = onAvatarClick,
                                hazeState = hazeState,
                                onBlurConsumerVisibilityChanged = onBlurConsumerVisibilityChanged
                            ) {
                                // The contact card body gets only the item.
                                ContactCardMessageItem(item)
                            }
                        }

                        // 212 requires circlePostShareInfo. With a null payload it falls to else
                        // and renders as a generic bubble.
                        item.contentType == 212 && item.circlePostShareInfo != null -> {
                            // onCirclePostShareClick is bound to this item here. The rest of the
                            // arguments follow the shared pattern.
                            BaseMessageItem(
                                item = item, selfFaceUrl = selfFaceUrl, peerFaceUrl = peerFaceUrl,
                                groupOwnerID = groupOwnerID,
                                isAdminOrOwner = isAdminOrOwner,
                                showReadReceipt = showReadReceipt,
                                onRetry = { onRetry(item) }, onCopy = { onCopy(it) },
                                onForward = { onForward(it) },
                                onQuote = { onQuote(it) },
                                onFavorite = { onFavorite(it) },
                                onDelete = { onDelete(it) },
                                onRevoke = { onRevoke(it) },
                                onMultiSelect = { onMultiSelect(it) },
                                isMultiSelectMode = isMultiSelectMode,
                                isSelected = isMultiSelectMode && selectedMessageIds.contains(item.clientMsgID),
                                onToggleSelect = { onToggleSelect(item) },
                                onCirclePostShareClick = { onCirclePostShareClick(item) },
                                onAtMention = onAtMention, onTransferTo = onTransferTo,
                                onAvatarClick = onAvatarClick,
                                hazeState = hazeState,
                                onBlurConsumerVisibilityChanged = onBlurConsumerVisibilityChanged
                            ) {
                                // The body is given only the item, and the click stays with
                                // BaseMessageItem.
                                CirclePostShareMessageItem(item)
                            }
                        }

                        // 219 is checked between 212 and 213, but because every number here is
                        // distinct, this placement does not change which branch wins.
                        item.contentType == 219 && item.dramaShareInfo != null -> {
                            // onDramaShareClick is bound to this item as the card click.
                            BaseMessageItem(
                                item = item, selfFaceUrl = selfFaceUrl, peerFaceUrl = peerFaceUrl,
                                groupOwnerID = groupOwnerID,
                                isAdminOrOwner = isAdminOrOwner,
                                showReadReceipt = showReadReceipt,
                                onRetry = { onRetry(item) }, onCopy = { onCopy(it) },
                                onForward = { onForward(it) },
                                onQuote = { onQuote(it) },
                                onFavorite = { onFavorite(it) },
                                onDelete = { onDelete(it) },
                                onRevoke = { onRevoke(it) },
                                onMultiSelect = { onMultiSelect(it) },
                                isMultiSelectMode = isMultiSelectMode,
                                isSelected = isMultiSelectMode && selectedMessageIds.contains(item.clientMsgID),
                                onToggleSelect = { onToggleSelect(item) },
                                onDramaShareClick = { onDramaShareClick(item) },
                                onAtMention = onAtMention, onTransferTo = onTransferTo,
                                onAvatarClick = onAvatarClick,
                                hazeState = hazeState,
                                onBlurConsumerVisibilityChanged = onBlurConsumerVisibilityChanged
                            ) {
                                // The drama share body receives only the item.
                                DramaShareMessageItem(item)
                            }
                        }

                        // 213 requires productShareInfo, and a missing payload sends the item to
                        // else.
                        item.contentType == 213 && item.productShareInfo != null -> {
                            // Same wiring as the other payload branches, with onProductShareClick
                            // bound to this item.
                            BaseMessageItem(
                                item = item, selfFaceUrl = selfFaceUrl, peerFaceUrl = peerFaceUrl,
                                groupOwnerID = groupOwnerID,
                                isAdminOrOwner = isAdminOrOwner,
                                showReadReceipt = showReadReceipt,
                                onRetry = { onRetry(item) }, onCopy = { onCopy(it) },
                                onForward = { onForward(it) },
                                onQuote = { onQuote(it) },
                                onFavorite = { onFavorite(it) },
                                onDelete = { onDelete(it) },
                                onRevoke = { onRevoke(it) },
                                onMultiSelect = { onMultiSelect(it) },
                                isMultiSelectMode = isMultiSelectMode,
                                isSelected = isMultiSelectMode && selectedMessageIds.contains(item.clientMsgID),
                                onToggleSelect = { onToggleSelect(item) },
                                onProductShareClick = { onProductShareClick(item) },
                                onAtMention = onAtMention, onTransferTo = onTransferTo,
                                onAvatarClick = onAvatarClick,
                                hazeState = hazeState,
                                onBlurConsumerVisibilityChanged = onBlurConsumerVisibilityChanged
                            ) {
                                // The product share body takes only the item.
                                ProductShareMessageItem(item)
                            }
                        }

                        // 214 needs aiRoleShareInfo; without it the item reaches the generic
                        // bubble.
                        item.contentType == 214 && item.aiRoleShareInfo != null -> {
                            // onAiRoleShareClick is bound to this item as the card click.
                            BaseMessageItem(
                                item = item, selfFaceUrl = selfFaceUrl, peerFaceUrl = peerFaceUrl,
                                groupOwnerID = groupOwnerID,
                                isAdminOrOwner = isAdminOrOwner,
                                showReadReceipt = showReadReceipt,
                                onRetry = { onRetry(item) }, onCopy = { onCopy(it) },
                                onForward = { onForward(it) },
                                onQuote = { onQuote(it) },
                                onFavorite = { onFavorite(it) },
                                onDelete = { onDelete(it) },
                                onRevoke = { onRevoke(it) },
                                onMultiSelect = { onMultiSelect(it) },
                                isMultiSelectMode = isMultiSelectMode,
                                isSelected = isMultiSelectMode && selectedMessageIds.contains(item.clientMsgID),
                                onToggleSelect = { onToggleSelect(item) },
                                onAiRoleShareClick = { onAiRoleShareClick(item) },
                                onAtMention = onAtMention, onTransferTo = onTransferTo,
                                onAvatarClick = onAvatarClick,
                                hazeState = hazeState,
                                onBlurConsumerVisibilityChanged = onBlurConsumerVisibilityChanged
                            ) {
                                // The AI role share body gets only the item.
                                AiRoleShareMessageItem(item)
                            }
                        }

                        // 215 requires shopOrderShareInfo; with a null payload the item falls to
                        // else.
                        item.contentType == 215 && item.shopOrderShareInfo != null -> {
                            // onShopOrderShareClick is bound to this item as the card click.
                            BaseMessageItem(
                                item = item, selfFaceUrl = selfFaceUrl, peerFaceUrl = peerFaceUrl,
                                groupOwnerID = groupOwnerID,
                                isAdminOrOwner = isAdminOrOwner,
                                showReadReceipt = showReadReceipt,
                                onRetry = { onRetry(item) }, onCopy = { onCopy(it) },
                                onForward = { onForward(it) },
                                onQuote = { onQuote(it) },
                                onFavorite = { onFavorite(it) },
                                onDelete = { onDelete(it) },
                                onRevoke = { onRevoke(it) },
                                onMultiSelect = { onMultiSelect(it) },
                                isMultiSelectMode = isMultiSelectMode,
                                isSelected = isMultiSelectMode && selectedMessageIds.contains(item.clientMsgID),
                                onToggleSelect = { onToggleSelect(item) },
                                onShopOrderShareClick = { onShopOrderShareClick(item) },
                                onAtMention = onAtMention, onTransferTo = onTransferTo,
                                onAvatarClick = onAvatarClick,
                                hazeState = hazeState,
                                onBlurConsumerVisibilityChanged = onBlurConsumerVisibilityChanged
                            ) {
                                // The shop order share body gets only the item.
                                ShopOrderShareMessageItem(item)
                            }
                        }

                        // The group-buy branches for 216, 217 and 218 differ from those above. The
                        // body takes the unwrapped payload and its own onClick, and no card click
                        // goes to BaseMessageItem. These three calls also omit
                        // onBlurConsumerVisibilityChanged, which the other BaseMessageItem calls
                        // in this method pass.
                        item.contentType == 216 && item.groupBuyDealShareInfo != null -> {
                            // ?.let hands the body a non-null payload value. The condition has
                            // already checked the property, so this branch renders through the let
                            // block.
                            item.groupBuyDealShareInfo?.let { groupBuyDealPayload ->
                                BaseMessageItem(
                                    item = item,
                                    selfFaceUrl = selfFaceUrl,
                                    peerFaceUrl = peerFaceUrl,
                                    groupOwnerID = groupOwnerID,
                                    isAdminOrOwner = isAdminOrOwner,
                                    showReadReceipt = showReadReceipt,
                                    onRetry = { onRetry(item) }, onCopy = { onCopy(it) },
                                    onForward = { onForward(it) },
                                    onQuote = { onQuote(it) },
                                    onFavorite = { onFavorite(it) },
                                    onDelete = { onDelete(it) },
                                    onRevoke = { onRevoke(it) },
                                    onMultiSelect = { onMultiSelect(it) },
                                    isMultiSelectMode = isMultiSelectMode,
                                    isSelected = isMultiSelectMode && selectedMessageIds.contains(item.clientMsgID),
                                    onToggleSelect = { onToggleSelect(item) },
                                    onAtMention = onAtMention, onTransferTo = onTransferTo,
                                    onAvatarClick = onAvatarClick,
                                    hazeState = hazeState
                                ) {
                                    // The click is bound to the whole item, not to the payload, so
                                    // onGroupBuyDealShareClick receives the MessageItemUI.
                                    GroupBuyDealShareMessageItem(
                                        payload = groupBuyDealPayload,
                                        onClick = { onGroupBuyDealShareClick(item) }
                                    )
                                }
                            }
                        }

                        // 217 is wired like 216: the payload is checked, the click goes to the
                        // body, and onBlurConsumerVisibilityChanged is not passed.
                        item.contentType == 217 && item.groupBuyVoucherShareInfo != null -> {
                            // vPayload is the non-null voucher payload read through ?.let for the
                            // body below.
                            item.groupBuyVoucherShareInfo?.let { vPayload ->
                                BaseMessageItem(
                                    item = item,
                                    selfFaceUrl = selfFaceUrl,
                                    peerFaceUrl = peerFaceUrl,
                                    groupOwnerID = groupOwnerID,
                                    isAdminOrOwner = isAdminOrOwner,
                                    showReadReceipt = showReadReceipt,
                                    onRetry = { onRetry(item) }, onCopy = { onCopy(it) },
                                    onForward = { onForward(it) },
                                    onQuote = { onQuote(it) },
                                    onFavorite = { onFavorite(it) },
                                    onDelete = { onDelete(it) },
                                    onRevoke = { onRevoke(it) },
                                    onMultiSelect = { onMultiSelect(it) },
                                    isMultiSelectMode = isMultiSelectMode,
                                    isSelected = isMultiSelectMode && selectedMessageIds.contains(item.clientMsgID),
                                    onToggleSelect = { onToggleSelect(item) },
                                    onAtMention = onAtMention, onTransferTo = onTransferTo,
                                    onAvatarClick = onAvatarClick,
                                    hazeState = hazeState
                                ) {
                                    // onGroupBuyVoucherShareClick receives the item, not vPayload.
                                    GroupBuyVoucherShareMessageItem(
                                        payload = vPayload,
                                        onClick = { onGroupBuyVoucherShareClick(item) }
                                    )
                                }
                            }
                        }

                        // 218 follows the same group-buy pattern, with groupBuyOrderShareInfo as
                        // the payload.
                        item.contentType == 218 && item.groupBuyOrderShareInfo != null -> {
                            // oPayload is the non-null order payload passed to the body.
                            item.groupBuyOrderShareInfo?.let { oPayload ->
                                BaseMessageItem(
                                    item = item,
                                    selfFaceUrl = selfFaceUrl,
                                    peerFaceUrl = peerFaceUrl,
                                    groupOwnerID = groupOwnerID,
                                    isAdminOrOwner = isAdminOrOwner,
                                    showReadReceipt = showReadReceipt,
                                    onRetry = { onRetry(item) }, onCopy = { onCopy(it) },
                                    onForward = { onForward(it) },
                                    onQuote = { onQuote(it) },
                                    onFavorite = { onFavorite(it) },
                                    onDelete = { onDelete(it) },
                                    onRevoke = { onRevoke(it) },
                                    onMultiSelect = { onMultiSelect(it) },
                                    isMultiSelectMode = isMultiSelectMode,
                                    isSelected = isMultiSelectMode && selectedMessageIds.contains(item.clientMsgID),
                                    onToggleSelect = { onToggleSelect(item) },
                                    onAtMention = onAtMention, onTransferTo = onTransferTo,
                                    onAvatarClick = onAvatarClick,
                                    hazeState = hazeState
                                ) {
                                    // The order share tap calls onGroupBuyOrderShareClick with
                                    // this item.
                                    GroupBuyOrderShareMessageItem(
                                        payload = oPayload,
                                        onClick = { onGroupBuyOrderShareClick(item) }
                                    )
                                }
                            }
                        }

                        // This branch compares against the MessageContentType.LOCATION constant
                        // instead of a literal, and it still requires locationInfo. A location
                        // item without that payload renders as a generic bubble.
                        item.contentType == MessageContentType.LOCATION && item.locationInfo != null -> {
                            // onLocationClick is bound to this item as the card click, and the
                            // other arguments follow the shared payload-branch pattern.
                            BaseMessageItem(
                                item = item, selfFaceUrl = selfFaceUrl, peerFaceUrl = peerFaceUrl,
                                groupOwnerID = groupOwnerID,
                                isAdminOrOwner = isAdminOrOwner,
                                showReadReceipt = showReadReceipt,
                                onRetry = { onRetry(item) }, onCopy = { onCopy(it) },
                                onForward = { onForward(it) },
                                onQuote = { onQuote(it) },
                                onFavorite = { onFavorite(it) },
                                onDelete = { onDelete(it) },
                                onRevoke = { onRevoke(it) },
                                onMultiSelect = { onMultiSelect(it) },
                                isMultiSelectMode = isMultiSelectMode,
                                isSelected = isMultiSelectMode && selectedMessageIds.contains(item.clientMsgID),
                                onToggleSelect = { onToggleSelect(item) },
                                onLocationClick = { onLocationClick(item) },
                                onAtMention = onAtMention, onTransferTo = onTransferTo,
                                onAvatarClick = onAvatarClick,
                                hazeState = hazeState,
                                onBlurConsumerVisibilityChanged = onBlurConsumerVisibilityChanged
                            ) {
                                // LocationMessageItem is imported from the location package rather
                                // than message_type, and it receives only the item.
                                LocationMessageItem(item)
                            }
                        }

                        // 210 is passed no onRetry, no menu callbacks and no card click, so
                        // BaseMessageItem gets only the chrome, selection and avatar arguments for
                        // this row. No payload check is made, so every 210 item lands here.
                        item.contentType == 210 -> {
                            BaseMessageItem(
                                item = item, selfFaceUrl = selfFaceUrl, peerFaceUrl = peerFaceUrl,
                                groupOwnerID = groupOwnerID,
                                isAdminOrOwner = isAdminOrOwner,
                                showReadReceipt = showReadReceipt,
                                isMultiSelectMode = isMultiSelectMode,
                                isSelected = isMultiSelectMode && selectedMessageIds.contains(item.clientMsgID),
                                onToggleSelect = { onToggleSelect(item) },
                                onAtMention = onAtMention, onTransferTo = onTransferTo,
                                onAvatarClick = onAvatarClick,
                                hazeState = hazeState,
                                onBlurConsumerVisibilityChanged = onBlurConsumerVisibilityChanged
                            ) {
                                // An RtcCallMessageContent is built from the item and
                                // onRtcCallClick on each composition, and its Content() is emitted
                                // at once. The click callback goes to this body, not to
                                // BaseMessageItem.
                                RtcCallMessageContent(item, onRtcCallClick).Content()
                            }
                        }

                        // 209 requires rewardInfo. It is wired like the payload branches, but
                        // binds no card click, so only retry, menu, selection and avatar callbacks
                        // reach BaseMessageItem.
                        item.contentType == 209 && item.rewardInfo != null -> {
                            BaseMessageItem(
                                item = item, selfFaceUrl = selfFaceUrl, peerFaceUrl = peerFaceUrl,
                                groupOwnerID = groupOwnerID,
                                isAdminOrOwner = isAdminOrOwner,
                                showReadReceipt = showReadReceipt,
                                onRetry = { onRetry(item) }, onCopy = { onCopy(it) },
                                onForward = { onForward(it) },
                                onQuote = { onQuote(it) },
                                onFavorite = { onFavorite(it) },
                                onDelete = { onDelete(it) },
                                onRevoke = { onRevoke(it) },
                                onMultiSelect = { onMultiSelect(it) },
                                isMultiSelectMode = isMultiSelectMode,
                                isSelected = isMultiSelectMode && selectedMessageIds.contains(item.clientMsgID),
                                onToggleSelect = { onToggleSelect(item) },
                                onAtMention = onAtMention, onTransferTo = onTransferTo,
                                onAvatarClick = onAvatarClick,
                                hazeState = hazeState,
                                onBlurConsumerVisibilityChanged = onBlurConsumerVisibilityChanged
                            ) {
                                // The reward body gets only the item.
                                RewardMessageItem(item)
                            }
                        }

                        // 1002 shows a SystemBroadcastCard without checking systemBroadcastInfo,
                        // while 1000 below needs the payload. Both sit above isNewsNotification
                        // because both are >= 1000.
                        item.contentType == 1002 -> {
                            // A null onSystemBroadcastClick leaves the card without an onClick.
                            // Otherwise the click is a closure bound to this item.
                            SystemBroadcastCard(
                                item = item,
                                onClick = onSystemBroadcastClick?.let { { it(item) } }
                            )
                        }

                        // A 1000 item with null systemBroadcastInfo skips this branch and is
                        // rendered by NotificationMessageItem through isNewsNotification.
                        item.contentType == 1000 && item.systemBroadcastInfo != null -> {
                            // Same card and click binding as the 1002 branch.
                            SystemBroadcastCard(
                                item = item,
                                onClick = onSystemBroadcastClick?.let { { it(item) } }
                            )
                        }

                        // 208 is a stand-alone row that receives only the item, with no selection
                        // state or menu.
                        item.contentType == 208 -> RedPacketClaimNotifyItem(item)
                        // 1098 is >= 1000, so this branch must stay above isNewsNotification to be
                        // reached. onSendFriendVerify is passed as-is, as a no-argument callback
                        // that is not bound to the item.
                        item.contentType == 1098 -> FriendVerifyTipItem(item, onSendFriendVerify)

                        // Reached for 118, for 200, and for any contentType >= 1000 not taken
                        // above. For example, 1001 and 1099 land here, as do 1000 without
                        // systemBroadcastInfo and 2001 without businessNotificationInfo.
                        isNewsNotification -> NotificationMessageItem(item)

                        else -> {
                            // Everything else renders as the generic bubble, including typed
                            // messages whose payload was null. This is the only BaseMessageItem
                            // call that passes allPictureUrls. For a quote, the callback gets an
                            // id, scans items in order for the first Msg whose clientMsgID
                            // matches, and calls jumpToOrigin with it. If the quoted message is
                            // not in items, the scan yields null and nothing happens. The value
                            // returned by MessageBodyContent is invoked at once with ().
                            BaseMessageItem(
                                item = item,
                                selfFaceUrl = selfFaceUrl,
                                peerFaceUrl = peerFaceUrl,
                                groupOwnerID = groupOwnerID,
                                isAdminOrOwner = isAdminOrOwner,
                                showReadReceipt = showReadReceipt,
                                onRetry = { onRetry(item) }, onCopy = { onCopy(it) },
                                onForward = { onForward(it) }, onQuote = { onQuote(it) },
                                onFavorite = { onFavorite(it) }, onDelete = { onDelete(it) },
                                onRevoke = { onRevoke(it) }, onMultiSelect = { onMultiSelect(it) },
                                isMultiSelectMode = isMultiSelectMode,
                                isSelected = isMultiSelectMode && selectedMessageIds.contains(item.clientMsgID),
                                onToggleSelect = { onToggleSelect(item) },
                                onAtMention = onAtMention, onTransferTo = onTransferTo,
                                onAvatarClick = onAvatarClick,
                                hazeState = hazeState,
                                onBlurConsumerVisibilityChanged = onBlurConsumerVisibilityChanged,
                                allPictureUrls = allPictureUrls
                            ) {
                                // The bubble body by content type (text with its selection menu,
                                // emoji, image, voice, video, quote); a quote jumps to its origin.
                                MessageBodyContent(item) { id ->
                                    items.firstNotNullOfOrNull { (it as? ChatListItem.Msg)?.item?.takeIf { m -> m.clientMsgID == id } }?.let(jumpToOrigin)
                                }()
                            }
                        }
                    }
                }
            }
        }
    }
}
