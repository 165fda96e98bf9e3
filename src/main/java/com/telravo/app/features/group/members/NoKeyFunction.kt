/*
 * A single shared function that ignores its input and always returns null.
 */
package com.telravo.app.features.group.members

object NoKeyFunction : (Any?) -> Nothing? {
    override fun invoke(input: Any?): Nothing? = null
}
