/*
 * Holds fixed colours and brushes for the chat screens, one nested object per area. Each value is
 * created once, when its object is first used, and never changes at runtime. Many areas repeat the
 * same few literals as separate fields, so editing one field changes only that field and not its
 * look-alikes elsewhere.
 */
package com.telravo.app.core.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * 聊天页各区块的配色（按区块分组）。
 */
object ChatTheme {
    object Avatar {
        /**
         * Same two stops as SettingsTheme.Gender.secretGradient. With no offsets given, the
         * gradient runs from the drawn area's top-left to its bottom-right.
         */
        val myGradient = Brush.linearGradient(listOf(Color(0xFFC084FC), Color(0xFFA855F7)))
        /**
         * Same value as Background.baseColor and the other grey backgrounds here, kept as separate
         * literals.
         */
        val otherBg = Color(0xFFF3F4F6)
        val textColor = Color(0xFF111827)
    }

    object Background {
        val baseColor = Color(0xFFF3F4F6)
    }

    object ChatDetail {
        val avatarBackground = Color(0xFFF3F4F6)
        val avatarText = Color(0xFF111827)
        val copyIcon = Color(0xFF6B7280)
        val infoIcon = Color(0xFF6B7280)
        val labelText = Color(0xFF6B7280)
        val pageBackground = Color(0xFFF3F4F6)
        val titleText = Color(0xFF111827)
    }

    object CoinTip {
        val background = Color(0xFFF3F4F6)
        val border = Color(0xFFE5E7EB)
        val iconTint = Color(0xFF6B7280)
        val textColor = Color(0xFF111827)
    }

    object GiftSheet {
        val cardBackground = Color(0xFFFFFFFF)
        val chipUnselected = Color(0xFFE5E7EB)
        val divider = Color(0xFFE5E7EB)
        val primaryText = Color(0xFF111827)
        val secondaryText = Color(0xFF6B7280)
    }

    object ImageBubble {
        val placeholderBg = Color(0xFFF3F4F6)
        val progressTrack = Color(0xFFE5E7EB)
        /**
         * Only the alpha byte is non-zero and the colour channels are black, so the overlay
         * darkens the image underneath rather than covering it.
         */
        val uploadOverlay = Color(0x66000000)
    }

    object InputBar {
        val background = Color(0xFFFFFFFF)
        val fieldBg = Color(0xFFF3F4F6)
        val fieldBgDisabled = Color(0xFFD1D5DB)
        val fieldBorder = Color(0xFFE5E7EB)
        val fieldBorderDisabled = Color(0xFFD1D5DB)
        val fieldPlaceholder = Color(0xFF9CA3AF)
        val fieldText = Color(0xFF111827)
        val iconDisabled = Color(0xFFD1D5DB)
        val iconTint = Color(0xFF6B7280)
        val shadowColor = Color(0x1A000000)
    }

    object MessageError {
        val retryIcon = Color(0xFFEF4444)
    }

    object NotificationBubble {
        val background = Color(0xFFF3F4F6)
    }

    object ReceivedBubble {
        val background = Color(0xFFF3F4F6)
        val textColor = Color(0xFF111827)
    }

    object SafetyTip {
        val background = Color(0xFFF3F4F6)
        val border = Color(0xFFE5E7EB)
        val iconTint = Color(0xFF6B7280)
        val textColor = Color(0xFF111827)
    }

    object SentBubble {
        /**
         * Same pair as VoiceRecord.sendGradientStart/End, so the sent bubble and the send button
         * match only while both copies are kept equal.
         */
        val gradientStart = Color(0xFFA855F7)
        val gradientEnd = Color(0xFF7C3AED)
        /** Declared after its two colours, so both are set when the brush is built. */
        val gradientBrush = Brush.horizontalGradient(listOf(gradientStart, gradientEnd))
        /**
         * Partial alpha over white lets some of the bubble gradient show through the read-status
         * text.
         */
        val readStatusText = Color(0xCCFFFFFF)
        val textColor = Color(0xFFFFFFFF)
    }

    object TimeDivider {
        val background = Color(0xFFF3F4F6)
        val textColor = Color(0xFF111827)
    }

    object TopBar {
        /**
         * Group and single placeholders hold identical values but are kept apart, so either can
         * change on its own.
         */
        val avatarPlaceholderGroupBg = Color(0xFFFFFFFF)
        val avatarPlaceholderGroupText = Color(0xFF9CA3AF)
        val avatarPlaceholderSingleBg = Color(0xFFFFFFFF)
        val avatarPlaceholderSingleText = Color(0xFF9CA3AF)
        val background = Color(0xFFFFFFFF)
        val iconTint = Color(0xFF6B7280)
        val singleChatTitleColor = Color(0xFF111827)
        val statusText = Color(0xFF6B7280)
        val userName = Color(0xFF111827)
    }

    object VoiceRecord {
        /**
         * Fields here are listed alphabetically, so each gradient's end comes before its start;
         * pair them by name, not position.
         */
        val cancelGradientEnd = Color(0xFFDC2626)
        val cancelGradientStart = Color(0xFFEF4444)
        val sendGradientEnd = Color(0xFF7C3AED)
        val sendGradientStart = Color(0xFFA855F7)
        /**
         * Same value as InputBar.shadowColor and SettingsTheme.Base.cardShadow.
         */
        val sendShadowColor = Color(0x1A000000)
    }
}
