/*
 * Renders the search result at index as a CityOptionRow showing its name and subtitle, highlighted
 * when its code equals currentCityCode. Tapping it sends a GroupBuyCity whose open flag is whether
 * the code appears in openCodes.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telravo.app.api.model.GroupBuyCity

@Composable
internal fun LazyItemScope.SearchResultItem(
    index: Int,
    items: List<CitySearchItem>,
    currentCityCode: String,
    onSelectCity: (GroupBuyCity) -> Unit,
    openCodes: Set<String>
) {
    val item = items[index]
    CityOptionRow(
        item.name,
        item.subtitle,
        item.code == currentCityCode,
        {
            onSelectCity(
                GroupBuyCity(
                    item.code,
                    item.name,
                    item.code in openCodes
                )
            )
        }
    )
}
