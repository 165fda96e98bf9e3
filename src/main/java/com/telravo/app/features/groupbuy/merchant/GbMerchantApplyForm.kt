/*
 * Immutable holder for a merchant application's inputs: subject type, business licence, legal
 * representative, contact, address with codes and coordinates, settlement bank account and main
 * category. Every field has a default, so an empty form can be built without arguments and filled
 * in through copy.
 */
package com.telravo.app.features.groupbuy.merchant

/**
 * Defaults are empty strings, an empty list and 0L, so an unfilled field cannot be told apart from
 * one holding these values.
 */
data class GbMerchantApplyForm(
    val subjectType: Int = 0,
    val companyName: String = "",
    val creditCode: String = "",
    val legalName: String = "",
    val legalIdNo: String = "",
    val licenseUrl: String = "",
    val licenseExpireDate: String = "",
    val industryUrls: List<String> = emptyList(),
    val contactName: String = "",
    val contactMobile: String = "",
    val email: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val address: String = "",
    val cityCode: String = "",
    val districtCode: String = "",
    val lat: String = "",
    val lng: String = "",
    val poiName: String = "",
    val bankName: String = "",
    val branch: String = "",
    val accountName: String = "",
    val accountNo: String = "",
    val mainCategoryId: Long = 0L,
)
