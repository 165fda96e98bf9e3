/*
 * Holds a fixed light palette for the settings screens, with one nested object per screen or
 * widget and one input font size. Values are created once per object and never change at runtime.
 * Some groups are near-copies: Password matches PhoneChange field for field except for its extra
 * errorText. One accent value recurs across selection, button, focus, switch and radio fields as
 * separate literals, so a palette change must touch every copy. Gradients are plain colour lists
 * that callers turn into brushes.
 */
package com.telravo.app.core.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * 设置页各区块的配色（按区块分组的浅色主题）。
 */
object SettingsTheme {
    object AccountDeletion {
        val consequenceText = Color(0xFF111827)
        val warningBody = Color(0xFFEF4444)
        val warningTitle = Color(0xFFEF4444)
    }

    object Background {
        val leadingIconMuted = Color(0xFF9CA3AF)
    }

    object Base {
        val cardBackground = Color(0xFFFFFFFF)
        val cardBorder = Color(0xFFE5E7EB)
        val cardShadow = Color(0x1A000000)
        val divider = Color(0xFFE5E7EB)
        /**
         * Same value as ChatTheme.Background.baseColor.
         */
        val pageBackground = Color(0xFFF3F4F6)
    }

    object Birthday {
        val quickBgSelected = Color(0xFFF3E8FF)
        val quickBgUnselected = Color(0xFFE5E7EB)
        val quickTextSelected = Color(0xFFA855F7)
        val quickTextUnselected = Color(0xFF6B7280)
        val selectedBackground = Color(0xFFF3E8FF)
        val selectedText = Color(0xFFA855F7)
        val unselectedText = Color(0xFF6B7280)
    }

    object Button {
        /**
         * Same literal as Feedback.submitButtonBg, Switch.checkedTrack and Input.focusedBorder;
         * each is edited independently.
         */
        val activeBackground = Color(0xFFA855F7)
        val disabledBackground = Color(0xFFD1D5DB)
        val text = Color(0xFFFFFFFF)
    }

    object Danger {
        /**
         * Same value as Button.disabledBackground and Feedback.submitButtonDisabledBg.
         */
        val disabled = Color(0xFFD1D5DB)
        val iconBackground = Color(0xFFFEE2E2)
        val primary = Color(0xFFEF4444)
    }

    object Dialog {
        val confirmDanger = Color(0xFFEF4444)
    }

    object Feedback {
        val submitButtonBg = Color(0xFFA855F7)
        val submitButtonDisabledBg = Color(0xFFD1D5DB)
        val submitButtonText = Color(0xFFFFFFFF)
    }

    object Font {
        /**
         * Expressed in sp, so input text follows the system font-scale setting.
         */
        val input = 14.sp
    }

    object Gender {
        /**
         * Two-stop lists rather than Brushes, so each caller picks the gradient direction.
         * secretGradient has the same stops as ChatTheme.Avatar.myGradient.
         */
        val femaleGradient = listOf(Color(0xFFF472B6), Color(0xFFEC4899))
        val femaleIcon = Color(0xFFEC4899)
        val femaleIconBg = listOf(Color(0xFFFCE7F3), Color(0xFFFBCFE8))
        val maleGradient = listOf(Color(0xFF60A5FA), Color(0xFF3B82F6))
        val maleIcon = Color(0xFF3B82F6)
        val maleIconBg = listOf(Color(0xFFDBEAFE), Color(0xFFBFDBFE))
        val secretGradient = listOf(Color(0xFFC084FC), Color(0xFFA855F7))
        val secretIcon = Color(0xFFA855F7)
        val secretIconBg = listOf(Color(0xFFF3E8FF), Color(0xFFE9D5FF))
        /**
         * Same value as Birthday.selectedBackground and Region.selectedBackground.
         */
        val selectedBackground = Color(0xFFF3E8FF)
    }

    object Icon {
        val back = Color(0xFF111827)
        val default = Color(0xFF111827)
    }

    object Input {
        val containerBackground = Color(0xFFF3F4F6)
        val focusedBorder = Color(0xFFA855F7)
        val labelText = Color(0xFF6B7280)
        val unfocusedBorder = Color(0xFFE5E7EB)
    }

    object Language {
        val checkIcon = Color(0xFFA855F7)
        val radioBorderSelected = Color(0xFFA855F7)
        val radioBorderUnselected = Color(0xFFE5E7EB)
        val radioDot = Color(0xFFA855F7)
    }

    object Page {
        val sheetBg = Color(0xFFFFFFFF)
    }

    /**
     * Identical to PhoneChange apart from errorText, so a style change to one step flow usually
     * has to be made in both.
     */
    object Password {
        val countdownBg = Color(0xFFF3F4F6)
        val countdownText = Color(0xFFA855F7)
        val currentPhoneGradient = listOf(Color(0xFFC084FC), Color(0xFFA855F7))
        val errorText = Color(0xFFEF4444)
        val inputUnfocusedBorder = Color(0xFFE5E7EB)
        val step1Label = Color(0xFFA855F7)
        val step1LabelBg = Color(0xFFF3F4F6)
        val step2FocusedBorder = Color(0xFFA855F7)
        val step2Label = Color(0xFFA855F7)
        val step2LabelBg = Color(0xFFF3F4F6)
        val tipBackground = Color(0xFFF3F4F6)
        val tipIcon = Color(0xFF6B7280)
        val tipText = Color(0xFF6B7280)
    }

    /**
     * Holds the same values as Password; the two objects share no code, only equal literals.
     */
    object PhoneChange {
        val countdownBg = Color(0xFFF3F4F6)
        val countdownText = Color(0xFFA855F7)
        val currentPhoneGradient = listOf(Color(0xFFC084FC), Color(0xFFA855F7))
        val inputUnfocusedBorder = Color(0xFFE5E7EB)
        val step1Label = Color(0xFFA855F7)
        val step1LabelBg = Color(0xFFF3F4F6)
        val step2FocusedBorder = Color(0xFFA855F7)
        val step2Label = Color(0xFFA855F7)
        val step2LabelBg = Color(0xFFF3F4F6)
        val tipBackground = Color(0xFFF3F4F6)
        val tipIcon = Color(0xFF6B7280)
        val tipText = Color(0xFF6B7280)
    }

    object PrivacyBanner {
        val background = Color(0xFFF3F4F6)
        val icon = Color(0xFF6B7280)
        val text = Color(0xFF111827)
    }

    object Region {
        val selectedBackground = Color(0xFFF3E8FF)
        val selectedText = Color(0xFFA855F7)
    }

    object Switch {
        val checkedThumb = Color(0xFFFFFFFF)
        val checkedTrack = Color(0xFFA855F7)
        val uncheckedBorder = Color(0xFFE5E7EB)
        val uncheckedThumb = Color(0xFFFFFFFF)
        val uncheckedTrack = Color(0xFFE5E7EB)
    }

    object Text {
        /**
         * Same value as Danger.primary and Dialog.confirmDanger.
         */
        val hintError = Color(0xFFEF4444)
        val placeholder = Color(0xFF9CA3AF)
        val primary = Color(0xFF111827)
        val secondary = Color(0xFF6B7280)
        val tertiary = Color(0xFF9CA3AF)
        val title = Color(0xFF111827)
    }

    object TopBar {
        /**
         * Differs from Icon.back, so a back arrow's colour depends on which of the two objects a
         * screen reads.
         */
        val backIcon = Color(0xFF6B7280)
        val background = Color(0xFFFFFFFF)
        val border = Color(0xFFE5E7EB)
        val iconTint = Color(0xFF6B7280)
        val titleText = Color(0xFF111827)
    }
}
