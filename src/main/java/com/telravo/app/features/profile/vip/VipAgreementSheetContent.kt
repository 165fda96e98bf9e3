/*
 * Renders the VIP agreement as a scrollable white card inside a parent column. An effective-date
 * line comes first, then each entry of VipAgreement is drawn in list order as an optional title
 * followed by its body paragraphs. Data flows one way from the AgreementSection list into Text
 * elements, and only the scroll position is remembered.
 */
package com.telravo.app.features.profile.vip

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * VIP协议内容：按段落渲染协议标题和正文，占半屏高度并可滚动。
 */
@Composable
internal fun ColumnScope.VipAgreementSheetContent(onBack: () -> Unit) {
    // The card takes at most half the height the parent offers. Because verticalScroll comes
    // before padding, the padding scrolls with the content instead of staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.5f)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "生效日期：2026年09月",
            color = MetaColor,
            fontSize = 11.sp,
        )
        Spacer(modifier = Modifier.height(10.dp))
        // If the list is empty, only the date line and its spacer appear.
        VipAgreement.forEach { section ->
            val title = section.title
            // A section whose title is null shows only its paragraphs.
            if (title != null) {
                Text(
                    text = title,
                    modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
                    color = SectionTitleColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // A section with no paragraphs shows only its title.
            section.paragraphs.forEach { paragraph ->
                Text(
                    text = paragraph,
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = BodyColor,
                    fontSize = 12.sp,
                    lineHeight = 19.sp,
                )
            }
            // The gap between sections adds up: the last paragraph's 6dp bottom padding, this 6dp
            // spacer and the next title's 4dp top padding make 16dp.
            Spacer(modifier = Modifier.height(6.dp))
        }
    }
}
