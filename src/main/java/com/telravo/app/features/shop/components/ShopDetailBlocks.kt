/*
 * Renders a shop item's rich detail content as a vertical Compose column, plus a section header to
 * place above it. Each block from the list is drawn by its type string: "img" as a full-width
 * remote image loaded by Coil, "h2" as a bold heading, and anything else as body text. Empty lists
 * show a centred placeholder message instead. Colours come from the shared ShopColors values.
 */
package com.telravo.app.features.shop.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.ShopDetailBlock

@Composable
fun ShopDetailBlocks(blocks: List<ShopDetailBlock>, modifier: Modifier = Modifier) {
    // An empty list shows only the centred placeholder; the return below stops the column from
    // also being composed.
    if (blocks.isEmpty()) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .padding(vertical = 28.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "商家未填写图文详情",
                color = ShopColors.hintText,
                fontSize = 13.sp,
            )
        }
        return
    }
    // spacedBy adds 10dp only between children that are actually emitted, so blank paragraphs and
    // images leave no extra gap.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        blocks.forEach { block ->
            // Any block type other than "img" and "h2" is rendered as a paragraph.
            when (block.type) {
                "img" -> ShopBlockImage(block.url)
                "h2" -> Text(
                    text = block.text,
                    color = ShopColors.titleText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 22.sp,
                )
                else -> ShopBlockParagraph(block.text)
            }
        }
    }
}

@Composable
private fun ShopBlockParagraph(text: String) {
    // Empty or whitespace-only text emits nothing at all.
    if (text.isBlank()) return
    Text(
        text = text,
        color = ShopColors.subText,
        fontSize = 14.sp,
        lineHeight = 22.sp,
    )
}

@Composable
private fun ShopBlockImage(url: String) {
    // A blank url skips both the image and its background box.
    if (url.isBlank()) return
    // The tagBg colour shows wherever the image does not cover the box, for example before it has
    // loaded.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(ShopColors.tagBg),
        contentAlignment = Alignment.TopStart,
    ) {
        // FillWidth scales the image to the full width, so its height follows its own aspect
        // ratio; the null description hides it from accessibility services.
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth,
        )
    }
}

@Composable
fun ShopDetailHeader(title: String = "商品详情") {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This 8dp band in the page background colour separates the header from the content above
        // it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(ShopColors.pageBg),
        )
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp, bottom = 14.dp),
            color = ShopColors.titleText,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}
