/*
 * Lets the user pick a birthday as year, month and day and passes it to BirthdayEditScreenModel as
 * a zero-padded year-month-day string. The screen reads the model's user and saving flows and
 * seeds three local selections by slicing the stored birthday. It rebuilds birthdayText from those
 * selections on every recomposition. Three scrollable picker columns and a row of preset years all
 * write into the same selection state, and a summary card shows the resulting text. The save
 * button compares that text with the stored value and is enabled only when they differ and saving
 * is false.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme

private fun daysInMonth(year: Int, month: Int): Int = when (month) {
    2 -> if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) 29 else 28
    4, 6, 9, 11 -> 30
    else -> 31
}

/**
 * Holds no state of its own. Everything persistent comes from the screen model, and the picker
 * selections live in composition state inside Content.
 */
class BirthdayEditScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel ties the model to this screen's lifetime, so recompositions and
        // returns to the screen reuse one instance instead of creating a new one.
        val model = rememberScreenModel { BirthdayEditScreenModel() }
        // A null user is tolerated here: it falls through to an empty birthday and therefore to
        // the default selection 2000-01-01.
        val user by model.user.collectAsState()
        val saving by model.saving.collectAsState()

        // The slicing below assumes a "YYYY-MM-DD" layout. The year is taken from characters 0..3,
        // the month from 5..6 and the day from 8..9, each read only if the string is long enough.
        val currentBirthday = user?.birthday.orEmpty()
        // Keyed on currentBirthday, so when the user flow delivers a different birthday all three
        // selections are re-seeded and any unsaved picks are lost. For example, "1998-07-15" gives
        // year 1998, month 7 and day 15. A short or non-numeric prefix falls back to 2000.
        var selectedYear by remember(currentBirthday) {
            mutableStateOf(if (currentBirthday.length >= 4) currentBirthday.substring(0, 4).toIntOrNull() ?: 2000 else 2000)
        }
        // Needs at least 7 characters. For a value such as "1998" only the year is parsed and the
        // month stays 1.
        var selectedMonth by remember(currentBirthday) {
            mutableStateOf(if (currentBirthday.length >= 7) currentBirthday.substring(5, 7).toIntOrNull() ?: 1 else 1)
        }
        // Same fallback rule as the month. An unparsable "ab" in the day slot yields day 1 rather
        // than an exception, because toIntOrNull returns null.
        var selectedDay by remember(currentBirthday) {
            mutableStateOf(if (currentBirthday.length >= 10) currentBirthday.substring(8, 10).toIntOrNull() ?: 1 else 1)
        }

        // The picker offers only these values. A stored year outside 1950..2015 is still kept as
        // the selection, but no year item will show as selected.
        val years = (1950..2015).toList()
        val months = (1..12).toList()
        val maxDay = daysInMonth(selectedYear, selectedMonth)
        val days = (1..maxDay).toList()

        // Month and day are zero-padded so the result matches the stored format. For example, year
        // 1998, month 7 and day 5 becomes "1998-07-05". The day is capped at the month's
        // length.
        val birthdayText = "${selectedYear}-${selectedMonth.toString().padStart(2, '0')}-${selectedDay.coerceAtMost(maxDay).toString().padStart(2, '0')}"
        // With no stored birthday, the default "2000-01-01" already differs from the empty string,
        // so saving is possible straight away.
        val hasChanged = birthdayText != currentBirthday

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
        ) {
            // The top bar is a three-slot row: a 40dp back button, a weighted title and a 40dp
            // spacer. The equal side widths keep the title centred.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SettingsTheme.TopBar.background)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Leaving here does not touch the model, so selections that were never saved are
                // simply dropped.
                IconButton(
                    onClick = { AppNavigator.pop() },
                    modifier = Modifier.size(40.dp)
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        tint = SettingsTheme.TopBar.iconTint,
                        modifier = Modifier.size(24.dp)
                    )
                }
                Text(
                    "修改生日",
                    color = SettingsTheme.TopBar.titleText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f)
                )
                // Mirrors the 40dp IconButton on the left so the weighted title is centred across
                // the full width.
                Spacer(Modifier.width(40.dp))
            }
            // A 1dp divider drawn as a filled Box beneath the top bar.
            Box(Modifier.fillMaxWidth().height(1.dp).background(SettingsTheme.TopBar.border))

            // weight(1f) lets the body take all height left under the top bar inside the outer
            // fillMaxSize column.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Display current selection
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .padding(20.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The summary card reads birthdayText directly, so it updates on every tap in
                    // the pickers or quick-select row.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("你的生日", color = SettingsTheme.Text.secondary, fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                        Text(
                            birthdayText,
                            color = SettingsTheme.Text.title,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))

                // Picker columns, initially scrolled so that the selected item sits after the top spacer
                val density = LocalDensity.current
                // The initial offset is 90dp for the top spacer plus 40dp per item before the
                // selection, converted to pixels with the current density. For example, year 2000
                // gives (50 * 40 + 90) = 2090dp. For a stored year of 1940 the formula gives -310,
                // which coerceAtLeast clamps to 0. Because rememberScrollState has no key, this
                // offset is used only when the state is first created and is not recomputed when
                // the selection changes later.
                val yearScrollState = rememberScrollState(
                    with(density) { ((selectedYear - 1950) * 40 + 90).coerceAtLeast(0).dp.roundToPx() }
                )
                // Month offset uses the same formula. For example, month 7 gives (6 * 40 + 90) =
                // 330dp.
                val monthScrollState = rememberScrollState(
                    with(density) { ((selectedMonth - 1) * 40 + 90).coerceAtLeast(0).dp.roundToPx() }
                )
                // Day offset uses the same formula. For example, day 31 gives (30 * 40 + 90) =
                // 1290dp.
                val dayScrollState = rememberScrollState(
                    with(density) { ((selectedDay - 1) * 40 + 90).coerceAtLeast(0).dp.roundToPx() }
                )

                // The fixed 220dp height is what makes each column scroll. Without it, the
                // verticalScroll columns would grow to fit all their items.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(220.dp)
                        .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .border(1.dp, SettingsTheme.Base.cardBorder, RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The three columns share the width equally through weight(1f) and scroll
                    // independently, each with its own ScrollState.
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Year column
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxSize()
                                .verticalScroll(yearScrollState)
                                .padding(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The 90dp spacers above and below let the first and last items scroll
                            // away from the card's edges. The 90 in the scroll offsets above has
                            // to match this height.
                            Spacer(Modifier.height(90.dp))
                            // Each item is drawn as selected by comparing it with selectedYear on
                            // every recomposition. A tap sets selectedYear, which recomposes the
                            // whole screen and moves the highlight, but it does not change the
                            // scroll position.
                            years.forEach { year ->
                                val isSelected = year == selectedYear
                                // clip comes before background and clickable, so both the
                                // highlight and the ripple take the rounded 8dp shape.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(8.dp))
                                        .then(
                                            if (isSelected) Modifier.background(SettingsTheme.Birthday.selectedBackground)
                                            else Modifier
                                        )
                                        .clickable { selectedYear = year }
                                        .padding(vertical = 10.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        "${year}年",
                                        color = if (isSelected) SettingsTheme.Birthday.selectedText else SettingsTheme.Birthday.unselectedText,
                                        fontSize = if (isSelected) 17.sp else 14.sp,
                                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                    )
                                }
                            }
                            // The bottom spacer matches the top one, so the last year can be
                            // scrolled as far from the bottom edge as the first is from the top.
                            Spacer(Modifier.height(90.dp))
                        }

                        // Month column
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxSize()
                                .verticalScroll(monthScrollState)
                                .padding(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Spacer(Modifier.height(90.dp))
                            // The month column uses the same pattern as the year column but writes
                            // selectedMonth. It allows 1 to 12 regardless of the year.
                            months.forEach { month ->
                                val isSelected = month == selectedMonth
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(8.dp))
                                        .then(
                                            if (isSelected) Modifier.background(SettingsTheme.Birthday.selectedBackground)
                                            else Modifier
                                        )
                                        .clickable { selectedMonth = month }
                                        .padding(vertical = 10.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        "${month}月",
                                        color = if (isSelected) SettingsTheme.Birthday.selectedText else SettingsTheme.Birthday.unselectedText,
                                        fontSize = if (isSelected) 17.sp else 14.sp,
                                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                    )
                                }
                            }
                            Spacer(Modifier.height(90.dp))
                        }

                        // Day column
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxSize()
                                .verticalScroll(dayScrollState)
                                .padding(4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Spacer(Modifier.height(90.dp))
                            // Only the days of the selected month are offered, and a day picked
                            // earlier is capped at the month's length.
                            days.forEach { day ->
                                val isSelected = day == selectedDay.coerceAtMost(maxDay)
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(8.dp))
                                        .then(
                                            if (isSelected) Modifier.background(SettingsTheme.Birthday.selectedBackground)
                                            else Modifier
                                        )
                                        .clickable { selectedDay = day }
                                        .padding(vertical = 10.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        "${day}日",
                                        color = if (isSelected) SettingsTheme.Birthday.selectedText else SettingsTheme.Birthday.unselectedText,
                                        fontSize = if (isSelected) 17.sp else 14.sp,
                                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                    )
                                }
                            }
                            Spacer(Modifier.height(90.dp))
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // Quick select buttons
                Text("快速选择", color = SettingsTheme.Text.tertiary, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A quick-select button changes only the year. Month and day keep their
                    // current values, and the year column's scroll position is not moved to the
                    // chosen year.
                    listOf(1995, 1998, 2000, 2002, 2005).forEach { year ->
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(
                                    if (selectedYear == year) SettingsTheme.Birthday.quickBgSelected else SettingsTheme.Birthday.quickBgUnselected
                                )
                                .clickable { selectedYear = year }
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "$year",
                                color = if (selectedYear == year) SettingsTheme.Birthday.quickTextSelected else SettingsTheme.Birthday.quickTextUnselected,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }

                Spacer(Modifier.height(24.dp))

                // The model receives birthdayText exactly as displayed in the summary card. While
                // saving is true the button stays disabled, which prevents a second call before
                // the first finishes.
                Button(
                    onClick = { model.saveBirthday(birthdayText) },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = hasChanged && !saving,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SettingsTheme.Button.activeBackground,
                        disabledContainerColor = SettingsTheme.Button.disabledBackground
                    ),
                    content = ComposableSingletons_BirthdayEditScreenKt.saveLabel,
                )
            }
        }
    }
}
