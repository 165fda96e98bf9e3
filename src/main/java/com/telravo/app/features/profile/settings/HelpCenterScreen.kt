package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.model.FaqItem
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme

/**
 * 帮助中心：常见问题列表，点击问题展开 / 收起答案。
 */
class HelpCenterScreen : Screen {
    @Composable
    override fun Content() {
        var faqs by remember { mutableStateOf<List<FaqItem>?>(null) }
        var expanded by remember { mutableStateOf(-1) }

        LaunchedEffect(Unit) {
            // A failed request shows the empty state rather than keeping the spinner.
            faqs = try { AppConfigApi.getFaqs() } catch (_: Exception) { emptyList() }
        }

        Column(Modifier.fillMaxSize().background(SettingsTheme.Base.pageBackground)) {
            Row(
                Modifier.fillMaxWidth().background(SettingsTheme.TopBar.background).statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) {
                    `ComposableSingletons_HelpCenterScreenKt`.backIcon()
                }
                Text(
                    "帮助中心",
                    modifier = Modifier.weight(1f),
                    color = SettingsTheme.TopBar.titleText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.width(40.dp))
            }
            val list = faqs
            when {
                list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp))
                }
                list.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("暂无常见问题", color = SettingsTheme.Text.tertiary, fontSize = 14.sp)
                }
                else -> LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
                    itemsIndexed(list) { index, faq ->
                        Column(
                            Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(RoundedCornerShape(12.dp))
                                .background(SettingsTheme.Base.cardBackground)
                                .clickable { expanded = if (expanded == index) -1 else index }
                                .padding(16.dp)
                        ) {
                            Text(faq.question, color = SettingsTheme.Text.primary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                            if (expanded == index) {
                                Spacer(Modifier.height(8.dp))
                                Text(faq.answer, color = SettingsTheme.Text.secondary, fontSize = 14.sp, lineHeight = 20.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
