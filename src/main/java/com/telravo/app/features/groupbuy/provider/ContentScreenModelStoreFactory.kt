/*
 * A factory that ignores the tag and always returns the single ScreenModelStore object.
 */
package com.telravo.app.features.groupbuy.provider

import cafe.adriel.voyager.core.model.ScreenModelStore

private object ContentScreenModelStoreFactory : (String) -> ScreenModelStore {
    override fun invoke(tag: String) = ScreenModelStore
}
