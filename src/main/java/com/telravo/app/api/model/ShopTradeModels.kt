/*
 * Five list models share one paging check against their reported total.
 */
package com.telravo.app.api.model

/**
 * E.g. page 2, size 15: 30 < 31 total, so more remain.
 */
fun ShopOrderList.hasMore(page: Int, pageSize: Int): Boolean = page * pageSize < total

fun ShopAfterSaleList.hasMore(page: Int, pageSize: Int): Boolean = page * pageSize < total

fun ShopMyCommentList.hasMore(page: Int, pageSize: Int): Boolean = page * pageSize < total

fun ShopCommentList.hasMore(page: Int, pageSize: Int): Boolean = page * pageSize < total

fun ShopCommentReplyList.hasMore(page: Int, pageSize: Int): Boolean = page * pageSize < total
