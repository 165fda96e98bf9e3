/*
 * A function object that returns null for any argument.
 */
package com.telravo.app.features.shop

private object ShopCategoryItemNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
