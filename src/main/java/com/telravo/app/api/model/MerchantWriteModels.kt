/*
 * More pages remain while page times pageSize is below total, e.g. 2*15=30 < 31.
 */
package com.telravo.app.api.model

fun MerchantAfterSalePage.hasMore(page: Int, pageSize: Int): Boolean = page * pageSize < total

fun MerchantWithdrawPage.hasMore(page: Int, pageSize: Int): Boolean = page * pageSize < total
