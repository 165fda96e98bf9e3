/*
 * A function object that returns the ScreenModelStore object for any string argument.
 */
package com.telravo.app.features.shop

import cafe.adriel.voyager.core.model.ScreenModelStore

private object ShopHomeScreenStoreLookup : (String) -> ScreenModelStore {
    override fun invoke(it: String): ScreenModelStore {
        return ScreenModelStore
    }
}
