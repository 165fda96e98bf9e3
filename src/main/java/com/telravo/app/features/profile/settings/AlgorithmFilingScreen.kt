/*
 * Shows a fixed page of filing details inside a white full-screen column: a top bar with a back
 * button and a centred title, then a scrollable body. The body lists the model name and the filing
 * number from the file's constants. It keeps no state, so every recomposition draws the same
 * content.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator

private const val ALGO_TYPE = "生成式算法模型"
private const val FILING_NO = "网信算备110108823483901230065号"
private const val MODEL_NAME = "豆包大模型"

private val PageBg = Color.White
/**
 * Internal rather than private, so code elsewhere in the module can use it; here it tints the back
 * icon, the title and the heading.
 */
internal val TitleColor = Color(0xFF111827)
private val BodyColor = Color(0xFF6B7280)

class AlgorithmFilingScreen : Screen {
    @Composable
    override fun Content() {
        Column(modifier = Modifier.fillMaxSize().background(PageBg)) {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping the button pops the current screen through AppNavigator.
                IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.Filled.ArrowBack, null, tint = TitleColor, modifier = Modifier.size(22.dp))
                }
                Text("备案信息", modifier = Modifier.weight(1f), color = TitleColor, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                // This 40dp spacer mirrors the 40dp back button, so the weighted title sits at the
                // true horizontal centre of the row.
                Spacer(Modifier.width(40.dp))
            }
            // weight(1f) gives this column the height left below the top bar, and verticalScroll
            // lets longer text scroll there. The scroll position survives recomposition through
            // rememberScrollState.
            Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
                Spacer(Modifier.height(10.dp))
                Text("生成式算法模型", color = TitleColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(14.dp))
                // String templates insert the file-level constants into the labels.
                Text("模型名称：$MODEL_NAME", color = BodyColor, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                Text("备案编号：$FILING_NO", color = BodyColor, fontSize = 14.sp)
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
