/*
 * Draws one contact-list section header: a full-width tinted row with a short rounded accent bar
 * followed by the section letter, both centred vertically. All three colours come from
 * ContactColors, so restyling happens there and not in this layout.
 */
package com.telravo.app.features.contacts.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 节标题
 * 左边条 + 节字母 + 分隔底色
 */
@Composable
fun ContactsSectionHeader(letter: String) {
    // Background is applied before padding, so the tint fills the whole row, including the 16dp
    // horizontal and 6dp vertical inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ContactColors.sectionBg)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 左侧竖条
        Box(
            modifier = Modifier
                .width(3.dp).height(12.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(ContactColors.sectionAccent)
        )
        // Fixed 8dp gap between the 3dp-wide bar and the label.
        Spacer(Modifier.width(8.dp))
        // The letter string is shown exactly as passed, with no case change or truncation, so a
        // multi-character label is also widened by the 1sp letter spacing.
        Text(
            text = letter,
            color = ContactColors.sectionText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.sp
        )
    }
}
