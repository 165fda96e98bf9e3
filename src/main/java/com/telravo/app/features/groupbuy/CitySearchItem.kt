/*
 * Plain value holder that pairs a city code with its name and subtitle.
 */
package com.telravo.app.features.groupbuy

internal data class CitySearchItem(
    val code: String,
    val name: String,
    val subtitle: String
)
