/*
 * Key function that returns null for every item it receives.
 */
package com.telravo.app.features.groupbuy.merchant

private object ItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
