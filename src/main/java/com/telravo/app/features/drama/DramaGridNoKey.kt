/*
 * Key function that returns null for every item, so no key is supplied.
 */
package com.telravo.app.features.drama

private object DramaGridNoKey : (DramaItem) -> Any? {
    override fun invoke(item: DramaItem) = null
}
