/*
 * Immutable value that pairs coordinates with an optional title and address, both empty by
 * default.
 */
package com.telravo.app.features.locationdisplay

/**
 * Equality and hashing compare all four fields, including title and address.
 */
data class LocationMarker(
    val lat: Double,
    val lng: Double,
    val title: String = "",
    val addr: String = "",
)
