/*
 * Carries address parts as strings, each defaulting to empty so missing parts need no nulls.
 */
package com.telravo.app.api

data class TencentReverseResult(
    val address: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val street: String = "",
    val streetNumber: String = "",
    val adcode: String = ""
)
