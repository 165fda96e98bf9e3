/*
 * Each entry is either a letter header or one wrapped city option.
 */
package com.telravo.app.features.groupbuy

internal sealed interface CityListEntry {
    data class Header(val letter: Char) : CityListEntry
    data class City(val option: GroupBuyCityOption) : CityListEntry
}
