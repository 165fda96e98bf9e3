/*
 * Tells whether three paged results have more pages by comparing page times pageSize with total.
 */
package com.telravo.app.api.model

/**
 * E.g. page 2, size 20, total 45: 40 < 45, so true.
 */
fun MerchantOrderPage.hasMore(page: Int, pageSize: Int): Boolean = page * pageSize < total
fun MerchantSettlementPage.hasMore(page: Int, pageSize: Int): Boolean = page * pageSize < total
fun MerchantWalletRecordPage.hasMore(page: Int, pageSize: Int): Boolean = page * pageSize < total
