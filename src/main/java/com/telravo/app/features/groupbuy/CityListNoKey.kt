/*
 * Key function that ignores its argument and always returns null.
 */
package com.telravo.app.features.groupbuy

private object CityListNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
