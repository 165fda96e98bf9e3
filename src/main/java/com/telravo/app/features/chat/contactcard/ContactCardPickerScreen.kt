package com.telravo.app.features.chat.contactcard

import androidx.compose.ui.graphics.Color

/**
 * Private to this file, so these colours apply only to this screen.
 */
private val AccentCyan = Color(0xFF4DD9D9)
private val BgColor = Color(0xFFFCFCFD)
private val TextPrimary = Color(0xFF1A1A2E)
private val TextSecondary = Color(0xFF6B7280)
private val TextTertiary = Color(0xFF9CA3AF)
private val SearchBg = Color(0xFFF3F4F6)
private val DividerColor = Color(0xFFF0F0F3)
