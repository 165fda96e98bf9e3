/*
 * Shows the signed-in user's current gender and lets them switch between three fixed values.
 * Content gets a GenderEditScreenModel and collects its user and saving flows. It passes
 * user?.gender through parseGenderValue to get a string, which drives both the summary card and
 * which option row is marked selected. Tapping an unselected row calls saveGender with that row's
 * value right away; no separate confirm step is shown. Rows stay disabled while saving is true, so
 * only one save can be started from this screen at a time.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.arrowLeft2
import io.github.rabehx.iconsax.outline.man
import io.github.rabehx.iconsax.outline.securitySafe
import io.github.rabehx.iconsax.outline.tickCircle
import io.github.rabehx.iconsax.outline.woman

/**
 * A Voyager Screen with no constructor arguments; all data comes from the screen model, not from
 * navigation parameters.
 */
class GenderEditScreen : Screen {
    @Composable
    override fun Content() {
        // Voyager's rememberScreenModel keeps the same model across recompositions of this screen,
        // so the collected flows below are not re-created on every frame.
        val sm = rememberScreenModel { GenderEditScreenModel() }
        // user may be null before it loads, which is why gender is read with a safe call below.
        val user by sm.user.collectAsState()
        // saving feeds every GenderOption and disables all three rows while a save is in flight.
        val saving by sm.saving.collectAsState()
        // Recomputed on each recomposition, so the card and the rows update as soon as the user
        // flow emits a new gender after a save.
        val genderValue = sm.parseGenderValue(user?.gender)

        Column(modifier = Modifier
            .fillMaxSize()
            .background(SettingsTheme.Base.pageBackground)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SettingsTheme.TopBar.background)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back only pops the navigator; nothing is saved here, since each choice is saved
                // when its row is tapped.
                IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) {
                    Icon(Iconsax.Outline.arrowLeft2, "返回", modifier = Modifier.size(22.dp),
                        tint = SettingsTheme.TopBar.titleText)
                }
                // weight(1f) lets the title take all width between the back button and the
                // trailing spacer.
                Text(
                    "修改性别", modifier = Modifier.weight(1f),
                    color = SettingsTheme.TopBar.titleText, fontSize = 17.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
                )
                // Matches the 40.dp IconButton on the left so the centred title sits in the true
                // middle of the bar.
                Spacer(modifier = Modifier.width(40.dp))
            }
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(SettingsTheme.TopBar.border))

            // weight(1f) gives this body the remaining height under the top bar and its divider.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 16.dp)
                    .padding(top = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 居中大图标 + 当前选择展示
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(1.dp, RoundedCornerShape(16.dp), spotColor = SettingsTheme.Base.cardShadow)
                        .clip(RoundedCornerShape(16.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .padding(28.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Only the exact strings "male" and "female" get their own look; anything
                    // else, e.g. "secret" or an unrecognised value, falls to the 保密 icon, gradient
                    // and label.
                    val (icon, iconBg, label) = when (genderValue) {
                        "male" -> Triple(Iconsax.Outline.man, SettingsTheme.Gender.maleGradient, "男")
                        "female" -> Triple(Iconsax.Outline.woman, SettingsTheme.Gender.femaleGradient, "女")
                        else -> Triple(Iconsax.Outline.securitySafe, SettingsTheme.Gender.secretGradient, "保密")
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(
                            modifier = Modifier.size(72.dp).clip(CircleShape).background(Brush.linearGradient(iconBg)),
                            contentAlignment = Alignment.Center
                        ) {
                            // The icon has no content description because the label text right
                            // below already says the same thing.
                            Icon(icon, null, modifier = Modifier.size(36.dp), tint = Color.White)
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(label, color = SettingsTheme.Text.title,
                            fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))

                // 选项列表
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .border(1.dp, SettingsTheme.Base.cardBorder, RoundedCornerShape(12.dp))
                ) {
                    // The values passed here ("male", "female", "secret") must match what
                    // parseGenderValue returns, or no row will show as selected.
                    Column {
                        GenderOption("男", "male", genderValue, saving, Iconsax.Outline.man,
                            SettingsTheme.Gender.maleIconBg, SettingsTheme.Gender.maleIcon) { sm.saveGender("male") }
                        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(SettingsTheme.Base.divider))
                        GenderOption("女", "female", genderValue, saving, Iconsax.Outline.woman,
                            SettingsTheme.Gender.femaleIconBg, SettingsTheme.Gender.femaleIcon) { sm.saveGender("female") }
                        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(SettingsTheme.Base.divider))
                        GenderOption("保密", "secret", genderValue, saving, Iconsax.Outline.securitySafe,
                            SettingsTheme.Gender.secretIconBg, SettingsTheme.Gender.secretIcon) { sm.saveGender("secret") }
                    }
                }
            }
        }
    }

    /**
     * Draws one option row; it is selected only when current equals value by plain string
     * equality.
     */
    @Composable
    private fun GenderOption(
        label: String, value: String, current: String, saving: Boolean,
        icon: androidx.compose.ui.graphics.vector.ImageVector,
        iconBg: List<Color>, iconTint: Color, onClick: () -> Unit
    ) {
        // Example: with current "female", the 女 row is selected, while the 男 and 保密 rows are
        // unselected and clickable unless saving is true.
        val isSelected = current == value
        // A selected row is never clickable, so tapping the current choice does not send a
        // redundant save.
        val enabled = !saving && !isSelected
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled, onClick = onClick)
                .then(if (isSelected) Modifier.background(Brush.horizontalGradient(listOf(SettingsTheme.Gender.selectedBackground, SettingsTheme.Base.pageBackground))) else Modifier)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(44.dp).clip(CircleShape).background(Brush.linearGradient(iconBg)),
                contentAlignment = Alignment.Center
            ) { Icon(icon, label, modifier = Modifier.size(22.dp), tint = iconTint) }
            Spacer(modifier = Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(label, color = if (isSelected) SettingsTheme.Text.title else SettingsTheme.Text.primary,
                    fontSize = 16.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
                // The 已选择 hint and the tick badge below both appear only on the selected row,
                // tinted with that row's icon colour.
                if (isSelected) {
                    Text("已选择", color = iconTint, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                }
            }
            if (isSelected) {
                // The badge fills with iconTint, so each option's tick matches its own colour.
                Box(
                    modifier = Modifier.size(26.dp).clip(CircleShape).background(iconTint),
                    contentAlignment = Alignment.Center
                ) { Icon(Iconsax.Outline.tickCircle, label, modifier = Modifier.size(16.dp), tint = Color.White) }
            }
        }
    }
}
