package com.telravo.app.features.shop

import com.telravo.app.api.model.ShopGoodsList
import com.telravo.app.api.model.ShopMerchantPage
import com.telravo.app.api.model.ShopUserGoods

/** Sort key for the home list: HOT when no category is selected, DEFAULT otherwise. */
internal fun shopHomeSortKey(categoryId: Long?): String =
    if (categoryId == null) ShopSort.HOT.key else ShopSort.DEFAULT.key

/** True while the items loaded up to [page] (1-based) are fewer than the total. */
fun ShopGoodsList.hasMore(page: Int, pageSize: Int): Boolean =
    page * pageSize < total

/**
 * Same rule as for ShopGoodsList: page 2 with pageSize 20 covers 40 items, so a total of 45 still
 * has more.
 */
fun ShopMerchantPage.hasMore(page: Int, pageSize: Int): Boolean =
    page * pageSize < total

fun ShopUserGoods.hasMore(page: Int, pageSize: Int): Boolean =
    page * pageSize < total

/** The home list rotates only when no category is selected. */
internal fun shopHomeRotates(categoryId: Long?): Boolean = categoryId == null
