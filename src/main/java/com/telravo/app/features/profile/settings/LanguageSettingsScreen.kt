/*
 * Shows a language picker that lists five fixed language options and saves the one the user taps.
 * When the screen first composes, it reads the stored code once into local state, and every row
 * compares that state with its own code to decide how it is drawn. A tap updates the state, writes
 * the code back through SettingsManager under the same key, and shows a toast saying the change
 * applies after a restart. The screen only stores the code and does not switch the app's language
 * itself.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.AppToast
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.github.rabehx.iconsax.outline.TickCircle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * 语言设置页
 */
class LanguageSettingsScreen : Screen {

    /**
     * The storage key is shared by the initial read in Content and the write in each row's click
     * handler, so both must use the same string.
     */
    companion object {
        private const val KEY_LANGUAGE = "app_language"
    }

    /**
     * code is the value stored and compared for selection, name is the bold row title and the
     * source of the toast text, and desc is the smaller caption below the title.
     */
    private data class LanguageOption(val code: String, val name: String, val desc: String)

    /**
     * The list order is the order the rows are drawn in, and the last element is the one that gets
     * no divider below it.
     */
    private val languages = listOf(
        LanguageOption("zh", "中文（简体）", "跟随系统或默认"),
        LanguageOption("zh-TW", "中文（繁體）", "繁體中文顯示"),
        LanguageOption("en", "English", "Display in English"),
        LanguageOption("ja", "日本語", "日本語で表示"),
        LanguageOption("ko", "한국어", "한국어로 표시"),
    )

    @Composable
    override fun Content() {
        /**
         * remember keeps the value across recompositions, so SettingsManager is read only when the
         * screen enters composition and later taps change just this state. If the stored code
         * matches none of the option codes, no row shows as selected.
         */
        var selectedCode by remember { mutableStateOf(SettingsManager.get(KEY_LANGUAGE, "zh")) }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground),
        ) {
            // AppBar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SettingsTheme.TopBar.background)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping the 40dp button leaves this screen through AppNavigator.pop().
                IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) {
                    Icon(
                        imageVector = Iconsax.Outline.ArrowLeft,
                        contentDescription = "返回",
                        modifier = Modifier.size(22.dp),
                        tint = SettingsTheme.TopBar.titleText,
                    )
                }
                // weight(1f) lets the title take all the width between the button and the spacer,
                // so the centred text sits in the middle of the bar.
                Text(
                    text = "语言",
                    modifier = Modifier.weight(1f),
                    color = SettingsTheme.TopBar.titleText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                // This spacer is the same 40dp width as the button on the left, so the title's
                // free space is balanced and the title stays centred on the screen.
                Spacer(Modifier.width(40.dp))
            }
            // A 1dp full-width strip in the top bar's border colour separates the bar from the
            // content.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(SettingsTheme.TopBar.border),
            )

            // weight(1f) makes this column fill the height left under the top bar inside the
            // fillMaxSize parent.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(16.dp),
            ) {
                // 语言列表卡片
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(
                            elevation = 1.dp,
                            shape = RoundedCornerShape(12.dp),
                            spotColor = SettingsTheme.Base.cardShadow,
                        )
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .border(1.dp, SettingsTheme.Base.cardBorder, RoundedCornerShape(12.dp)),
                ) {
                    Column {
                        // The index is used only to decide whether to draw a divider after the
                        // row.
                        languages.forEachIndexed { index, lang ->
                            val isSelected = selectedCode == lang.code
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Setting the state first recomposes the list, so the
                                        // radio and tick move to the tapped row without reading
                                        // storage again.
                                        selectedCode = lang.code
                                        SettingsManager.put(KEY_LANGUAGE, lang.code)
                                        // The toast uses only the part of the name before the
                                        // full-width bracket: "中文（繁體）" becomes "中文", and "English"
                                        // has no bracket, so it is shown whole. Both Chinese
                                        // options therefore give the same toast text.
                                        AppToast.show("语言已切换为${lang.name.split("（").first()}，重启应用后生效")
                                    }
                                    .padding(horizontal = 16.dp, vertical = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // 单选框
                                Box(
                                    modifier = Modifier
                                        .size(22.dp)
                                        .clip(CircleShape)
                                        .border(
                                            2.dp,
                                            if (isSelected) SettingsTheme.Language.radioBorderSelected
                                            else SettingsTheme.Language.radioBorderUnselected,
                                            CircleShape,
                                        )
                                        .then(
                                            if (isSelected) Modifier.background(SettingsTheme.Language.radioBorderSelected)
                                            else Modifier,
                                        ),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The selected circle is filled with the border colour and
                                    // gets a 10dp dot in the middle, while an unselected one is
                                    // only an outline.
                                    if (isSelected) {
                                        Box(
                                            modifier = Modifier
                                                .size(10.dp)
                                                .clip(CircleShape)
                                                .background(SettingsTheme.Language.radioDot),
                                        )
                                    }
                                }
                                // The 14dp gap separates the 22dp radio circle from the text
                                // column.
                                Spacer(Modifier.width(14.dp))
                                // weight(1f) gives the text the remaining row width, which pushes
                                // the tick icon to the right edge.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = lang.name,
                                        color = SettingsTheme.Text.primary,
                                        fontSize = 15.sp,
                                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                                    )
                                    Text(
                                        text = lang.desc,
                                        color = SettingsTheme.Text.tertiary,
                                        fontSize = 12.sp,
                                    )
                                }
                                // The tick appears only on the selected row, and its content
                                // description is the language name.
                                if (isSelected) {
                                    Icon(
                                        imageVector = Iconsax.Outline.TickCircle,
                                        contentDescription = lang.name,
                                        modifier = Modifier.size(20.dp),
                                        tint = SettingsTheme.Language.checkIcon,
                                    )
                                }
                            }
                            // lastIndex is size − 1. With five options, dividers follow the rows
                            // at indexes 0 to 3, and the last row sits directly on the card's
                            // bottom edge.
                            if (index < languages.lastIndex) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(1.dp)
                                        .background(SettingsTheme.Base.divider),
                                )
                            }
                        }
                    }
                }

                // A 16dp gap separates the card from the note below it.
                Spacer(Modifier.height(16.dp))
                // This static note repeats the restart notice for users who did not see the toast.
                Text(
                    text = "切换语言后需要重启应用才能完全生效。",
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = SettingsTheme.Text.tertiary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
