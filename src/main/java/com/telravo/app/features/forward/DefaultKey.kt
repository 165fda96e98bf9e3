/*
 * Function object that returns null as the key for every input.
 */
package com.telravo.app.features.forward

object DefaultKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
