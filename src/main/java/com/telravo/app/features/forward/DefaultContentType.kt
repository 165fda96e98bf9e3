/*
 * Function object that returns null for every input value.
 */
package com.telravo.app.features.forward

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
