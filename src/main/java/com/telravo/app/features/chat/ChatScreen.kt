package com.telravo.app.features.chat

private const val PANEL_SWAP_DURATION_MS = 250
private const val CHAT_SKELETON_GRACE_MS = 300L
internal val SKIN_ONLY_PLUS_LINKS_WITH_FIXED_POSITION = setOf(
    "/camera", "/image_picker", "/shop_goods", "/shop_order",
)
/**
 * Set lookups are exact and case-sensitive, so "/MapPicker" must keep its capitalisation.
 */
internal val SHOP_SERVICE_HIDDEN_PLUS_LINKS = setOf(
    "/MapPicker", "/contact_card", "/favorites", "/audio_video_call",
)
