/*
 * Declares a private lambda that ignores its String argument and returns ScreenModelStore.
 */
package com.telravo.app.features.shop

import cafe.adriel.voyager.core.model.ScreenModelStore

private val ShopAfterSaleApplyScreenModelStoreFactory = { it: String -> ScreenModelStore }
