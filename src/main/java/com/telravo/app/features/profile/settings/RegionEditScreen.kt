/*
 * Shows a settings screen where the user picks a province and then a city, and saves them as their
 * region. The screen holds no region data of its own. It collects the user, saving,
 * selectedProvince and selectedCity flows from RegionEditScreenModel and redraws whenever they
 * change. Taps are passed back to the model through selectProvince, selectCity and saveRegion.
 * Only the two flags that open and close the inline option lists are local UI state. The save
 * button is enabled only when a full province and city pair differs from the stored user's region
 * and no save is running.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.github.rabehx.iconsax.outline.TickCircle

/**
 * A Voyager Screen with no constructor arguments; the region choice lives in the screen model and
 * the list toggles in remember-ed locals inside Content.
 */
class RegionEditScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps the same RegionEditScreenModel across recompositions, so a
        // picked province or city survives while the lists open and close.
        val model = rememberScreenModel { RegionEditScreenModel() }
        // user is nullable; while it is null, both user?.province and user?.city are null, so any
        // non-blank selected pair counts as changed.
        val user by model.user.collectAsState()
        // saving feeds canSave, so the button stays disabled for as long as the model reports a
        // save in progress.
        val saving by model.saving.collectAsState()

        // provinces is read straight from the model on each composition and iterated in full by
        // the province list below.
        val provinces = model.provinces
        // Cities of the model's current province.
        val cities = model.citiesFor(model.selectedProvince.value)

        // The province / city option lists are shown inline once the matching
        // cell is tapped.
        var showProvinces by remember { mutableStateOf(false) }
        // The two flags are independent. Opening one list does not close the other, and each list
        // closes itself only after one of its options is picked.
        var showCities by remember { mutableStateOf(false) }

        val selectedProvince by model.selectedProvince.collectAsState()
        val selectedCity by model.selectedCity.collectAsState()
        // changed needs both fields non-blank and at least one of them different from the stored
        // user. Example: stored province A and city X, selection A and Y gives true; selection A
        // with a blank city gives false whatever is stored; selection A and X gives false.
        val changed = selectedProvince.isNotBlank() && selectedCity.isNotBlank() &&
            (selectedProvince != user?.province || selectedCity != user?.city)
        // Once a save brings user in line with the selection, changed turns false, so the button
        // disables again after saving without any extra state.
        val canSave = changed && !saving

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
        ) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SettingsTheme.TopBar.background)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Pops the navigator without calling saveRegion, so leaving this way never
                // triggers a save.
                IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) {
                    Icon(Iconsax.Outline.ArrowLeft, contentDescription = "返回", tint = SettingsTheme.Icon.default, modifier = Modifier.size(20.dp))
                }
                Text(
                    text = "修改地区", modifier = Modifier.weight(1f),
                    fontSize = 17.sp, fontWeight = FontWeight.Bold, color = SettingsTheme.TopBar.titleText,
                    textAlign = TextAlign.Center
                )
                // This 40dp spacer matches the 40dp back button on the other side, which keeps the
                // weighted title centred across the full width.
                Spacer(modifier = Modifier.width(40.dp))
            }
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(SettingsTheme.TopBar.border))

            // weight(1f) gives the body all the height left under the header and divider. Its
            // content scrolls as a whole, and the option lists also scroll inside their boxes.
            Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {

                // ── Summary card ───────────────────────
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .padding(20.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("当前地区", fontSize = 12.sp, color = SettingsTheme.Text.tertiary)
                        Spacer(modifier = Modifier.height(6.dp))
                        // Builds the summary text from whichever parts are set. Province A with
                        // city X gives "A · X", and a province alone gives "A". A city alone gives
                        // " · X", which is not blank and so is shown. Both blank gives an empty
                        // string, which ifBlank replaces with the placeholder.
                        val location = buildString {
                            if (selectedProvince.isNotBlank()) append(selectedProvince)
                            if (selectedCity.isNotBlank()) append(" · $selectedCity")
                        }.ifBlank { "未设置" }
                        Text(text = location, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = SettingsTheme.Text.title)
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // ── Province ──────────────────
                Text("省份", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = SettingsTheme.Text.secondary, modifier = Modifier.padding(vertical = 8.dp))
                // The whole card is clickable and toggles showProvinces, so a second tap on it
                // closes the list without changing the selection.
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .border(1.dp, SettingsTheme.Base.cardBorder, RoundedCornerShape(12.dp))
                        .clickable { showProvinces = !showProvinces }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = selectedProvince.ifBlank { "请选择省份" },
                            fontSize = 15.sp,
                            color = if (selectedProvince.isNotBlank()) SettingsTheme.Text.primary else SettingsTheme.Text.placeholder
                        )
                        // The icon is decorative only; a null contentDescription keeps screen
                        // readers from announcing it.
                        Icon(Iconsax.Outline.ArrowLeft, contentDescription = null, tint = SettingsTheme.Icon.default, modifier = Modifier.size(16.dp))
                    }
                }

                // The list opens inline below the cell in a fixed 200dp box and pushes the later
                // content down rather than overlaying it.
                if (showProvinces) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Box(
                        modifier = Modifier.fillMaxWidth().height(200.dp)
                            .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                            .clip(RoundedCornerShape(12.dp))
                            .background(SettingsTheme.Base.cardBackground)
                            .border(1.dp, SettingsTheme.Base.cardBorder, RoundedCornerShape(12.dp))
                    ) {
                        // A plain Column with verticalScroll composes every province at once, not
                        // lazily, and scrolls inside the fixed-height box.
                        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                            provinces.forEach { province ->
                                val selected = province == selectedProvince
                                // The selection does not change here. The tap hands the province
                                // to the model and hides the list, and the new highlight appears
                                // once selectedProvince emits the updated value.
                                Row(
                                    modifier = Modifier.fillMaxWidth()
                                        .clickable { model.selectProvince(province); showProvinces = false }
                                        .then(if (selected) Modifier.background(SettingsTheme.Region.selectedBackground) else Modifier)
                                        .padding(horizontal = 16.dp, vertical = 13.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(province, color = if (selected) SettingsTheme.Region.selectedText else SettingsTheme.Text.primary, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, fontSize = 14.sp, modifier = Modifier.weight(1f))
                                    // The tick's contentDescription is the province name, so only
                                    // the selected row announces an extra label.
                                    if (selected) Icon(Iconsax.Outline.TickCircle, contentDescription = province, tint = SettingsTheme.Region.selectedText, modifier = Modifier.size(18.dp))
                                }
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // ── City ───────────────────────
                if (selectedProvince.isNotBlank()) {
                    Text("城市", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = SettingsTheme.Text.secondary, modifier = Modifier.padding(vertical = 8.dp))
                    Box(
                        modifier = Modifier.fillMaxWidth()
                            .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                            .clip(RoundedCornerShape(12.dp))
                            .background(SettingsTheme.Base.cardBackground)
                            .border(1.dp, SettingsTheme.Base.cardBorder, RoundedCornerShape(12.dp))
                            .clickable { showCities = !showCities }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = selectedCity.ifBlank { "请选择城市" },
                                fontSize = 15.sp,
                                color = if (selectedCity.isNotBlank()) SettingsTheme.Text.primary else SettingsTheme.Text.placeholder
                            )
                            Icon(Iconsax.Outline.ArrowLeft, contentDescription = null, tint = SettingsTheme.Icon.default, modifier = Modifier.size(16.dp))
                        }
                    }

                    if (showCities) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Box(
                            modifier = Modifier.fillMaxWidth().height(200.dp)
                                .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color.White)
                                .border(1.dp, SettingsTheme.Base.cardBorder, RoundedCornerShape(12.dp))
                        ) {
                            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                                // If cities is empty, the 200dp box still opens but shows no rows.
                                cities.forEach { city ->
                                    val selected = city == selectedCity
                                    Row(
                                        modifier = Modifier.fillMaxWidth()
                                            .clickable { model.selectCity(city); showCities = false }
                                            .then(if (selected) Modifier.background(SettingsTheme.Region.selectedBackground) else Modifier)
                                            .padding(horizontal = 16.dp, vertical = 13.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(city, color = if (selected) SettingsTheme.Region.selectedText else SettingsTheme.Text.primary, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, fontSize = 14.sp, modifier = Modifier.weight(1f))
                                        if (selected) Icon(Iconsax.Outline.TickCircle, contentDescription = city, tint = SettingsTheme.Region.selectedText, modifier = Modifier.size(18.dp))
                                    }
                                }
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))

                // The button only calls saveRegion. The progress and the result reach the screen
                // through the saving and user flows, which switch canSave off while saving and
                // again once the values match.
                Button(
                    onClick = { model.saveRegion() },
                    enabled = canSave,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SettingsTheme.Button.activeBackground,
                        disabledContainerColor = SettingsTheme.Button.disabledBackground
                    )
                ) {
                    Text("保存修改", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
