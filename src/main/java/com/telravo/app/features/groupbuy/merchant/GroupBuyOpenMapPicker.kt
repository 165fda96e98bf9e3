/*
 * Applies a map-picker selection to the group-buy address. It records the picker's provider, fills
 * any blank province, city, district or adcode from one reverse geocode, passes the merged fields
 * to applyAutoResult, and then sets a message naming what is still missing.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telravo.app.api.MapAddressResult
import com.telravo.app.api.MapGeocoder
import com.telravo.app.api.MapProvider
import com.telravo.app.features.mappicker.MapPickerLocationData

suspend fun openMapPicker(
    loc: MapPickerLocationData,
    provider: MutableState<MapProvider>,
    latestOnChange: State<(GroupBuyPickedAddress) -> Unit>,
    latestValue: State<GroupBuyPickedAddress>,
    manualMode: MutableState<Boolean>,
    message: MutableState<String>
) {
    provider.value = loc.provider

    var province = loc.province
    var city = loc.city
    var district = loc.district
    var adcode = loc.adcode

    // Reverse-geocode only when the picked point is missing part of its region data.
    val reverse: MapAddressResult? =
        if (province.isBlank() || city.isBlank() || district.isBlank() || adcode.isBlank()) {
            // If this returns null, the fields that are still blank fall back to empty strings
            // below.
            MapGeocoder.reverseGeocode(loc.provider, loc.lat, loc.lng)
        } else {
            null
        }
    // Only blank fields are overwritten, so non-blank picker values take priority over the
    // geocode.
    if (province.isBlank()) province = reverse?.province ?: ""
    if (city.isBlank()) city = reverse?.city ?: ""
    if (district.isBlank()) district = reverse?.district ?: ""
    if (adcode.isBlank()) adcode = reverse?.adcode ?: ""

    // Detail candidates go to firstNonBlank in this order: picker address, picker name, geocoded
    // address, geocoded street. locationName uses the name unless it is blank, and then the
    // address.
    applyAutoResult(
        update = { transform -> latestOnChange.value(transform(latestValue.value)) },
        isManualMode = manualMode,
        message = message,
        latitude = loc.lat,
        longitude = loc.lng,
        province = province,
        city = city,
        district = district,
        detail = firstNonBlank(loc.addr, loc.name, reverse?.address ?: "", reverse?.street ?: ""),
        adcode = adcode,
        locationName = loc.name.ifBlank { loc.addr }
    )
    // A missing region is reported before a missing adcode, and an empty message means both were
    // resolved.
    message.value = if (province.isBlank() || city.ifBlank { province }.isBlank()) {
        "已选点，但省市区未解析出来，请点「手动填写」补充"
    } else if (adcode.isBlank()) {
        "已选点，但没拿到城市编码，请点「手动填写」补充后再保存"
    } else {
        ""
    }
}
