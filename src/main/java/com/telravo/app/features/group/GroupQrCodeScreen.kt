/*
 * Voyager screen that takes a group id, name, portrait and number and hands them to a
 * GroupQrCodeScreenModel created once per screen. It then renders a card from the model's display
 * values and QR data. Both the tappable group number and the copy button call copyId, and the save
 * button calls saveQrToGallery; the private QrAction supplies the shared pill button style.
 */
package com.telravo.app.features.group

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.AsyncImage
import io.github.alexzhirkevich.qrose.rememberQrCodePainter

/** 群二维码：群头像、群名、群号与二维码，可复制群号、保存二维码 */
class GroupQrCodeScreen(
    private val groupId: String,
    private val groupName: String,
    private val groupPortrait: String,
    private val groupNo: String,
) : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails if the screen is composed outside a Navigator.
        val navigator = LocalNavigator.currentOrThrow
        // rememberScreenModel keeps one model across recompositions, so the constructor values are
        // read only when it is first created.
        val model = rememberScreenModel { GroupQrCodeScreenModel(groupId, groupName, groupPortrait, groupNo) }
        Column(Modifier.fillMaxSize().background(Color(0xFFF5F6F8)).statusBarsPadding()) {
            // Header row holds the back button and then the title, with no trailing element, so
            // the title sits to the left just after the icon.
            Row(Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // pop removes this screen and returns to the previous one on the navigator stack.
                IconButton(onClick = { navigator.pop() }, content = ComposableSingletonsGroupQrCodeScreen.backArrowIcon)
                Text("群二维码", color = Color(0xFF1A1A1A), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            // Card padding is applied twice: the outer 24dp acts as a margin before the clip and
            // background, and the inner 24dp pads the content.
            Column(
                Modifier.padding(24.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The grey background shows while the portrait loads or when no image is
                    // drawn.
                    AsyncImage(
                        model = model.groupPortrait,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFE5E7EB)),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(model.displayName, color = Color(0xFF1A1A1A), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        // Tapping the number copies it, the same as the copy button below.
                        Text("群号: ${model.displayGroupNo}", color = Color(0xFF999999), fontSize = 13.sp, modifier = Modifier.clickable { model.copyId() })
                    }
                }
                Spacer(Modifier.height(20.dp))
                // With empty QR data no code is drawn, but the spacers and hint text still render.
                if (model.qrData.isNotEmpty()) {
                    Image(rememberQrCodePainter(model.qrData), contentDescription = "群二维码", modifier = Modifier.size(220.dp))
                }
                Spacer(Modifier.height(12.dp))
                Text("扫一扫二维码，加入群聊", color = Color(0xFF999999), fontSize = 12.sp)
            }
            // Two equal-weight buttons split the row width evenly below the card.
            Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                QrAction("复制群号", Modifier.weight(1f)) { model.copyId() }
                QrAction("保存二维码", Modifier.weight(1f)) { model.saveQrToGallery() }
            }
        }
    }
}

/**
 * Pill button with a white fill and accent text; the whole padded area is clickable.
 */
@Composable
private fun QrAction(text: String, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier.clip(RoundedCornerShape(22.dp)).background(Color.White).clickable(onClick = onClick).padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color(0xFF3B82F6), fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}
