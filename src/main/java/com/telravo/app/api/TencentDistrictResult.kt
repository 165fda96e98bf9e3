/*
 * Holds one district lookup result; each field has a default value.
 */
package com.telravo.app.api

data class TencentDistrictResult(
    val adcode: String = "",
    val name: String = "",
    val fullName: String = "",
    val level: Int = 0,
    val address: String = ""
)
