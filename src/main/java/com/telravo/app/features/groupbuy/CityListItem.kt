/*
 * Renders the entry at index in the lazy city list. A header entry becomes a small letter label,
 * and a city entry becomes a CityOptionRow. The row is marked as current when the city's code
 * equals currentCityCode. Selecting a city sends a GroupBuyCity whose open flag depends on whether
 * its code is in openCodes.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.GroupBuyCity
import com.telravo.app.features.groupbuy.components.GroupBuyColors

@Composable
internal fun LazyItemScope.CityListItem(
    index: Int,
    items: List<CityListEntry>,
    openCodes: Set<String>,
    currentCityCode: String,
    onSelectCity: (GroupBuyCity) -> Unit
) {
    // index must be a valid index into items, or this throws before anything is drawn.
    when (val entry = items[index]) {
        is CityListEntry.Header -> {
            Text(
                entry.letter.toString(),
                color = GroupBuyColors.hintText,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, bottom = 2.dp)
            )
        }

        is CityListEntry.City -> {
            val city = entry.option
            // This is computed during composition, so the click lambda reports the open state from
            // the openCodes passed to this composition.
            val isOpen = city.code in openCodes
            CityOptionRow(
                city.name,
                city.province,
                city.code == currentCityCode,
                {
                    onSelectCity(
                        GroupBuyCity(
                            city.code,
                            city.name,
                            isOpen
                        )
                    )
                }
            )
        }
    }
}
