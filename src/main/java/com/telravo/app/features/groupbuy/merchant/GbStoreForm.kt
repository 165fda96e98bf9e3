/*
 * Holds a store's form input as one immutable value, and every field has a default, so a blank
 * form needs no arguments and edits can go through copy.
 */
package com.telravo.app.features.groupbuy.merchant

/**
 * Coordinates stay strings, hours start with one default entry and businessStatus starts at 1, and
 * nothing here parses or checks any value.
 */
data class GbStoreForm(
    val name: String = "",
    val phone: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val address: String = "",
    val lat: String = "",
    val lng: String = "",
    val hours: List<GbStoreHourForm> = listOf(GbStoreHourForm()),
    val tags: String = "",
    val parkingInfo: String = "",
    val businessStatus: Int = 1,
    val coverUrl: String = "",
    val images: List<String> = emptyList(),
    val cityCode: String = "",
    val districtCode: String = "",
    val poiId: String = "",
    val poiName: String = "",
)
