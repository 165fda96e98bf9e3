/*
 * Two stateless function objects that ignore their argument and always return null, usable as
 * default content-type lambdas.
 */
package com.telravo.app.features.search

/** Content type used when none is given: always null. */
private object AllTabNoKey : (Any) -> Any? {
    override fun invoke(it: Any) = null
}

/** Content type used when none is given: always null. */
private object AllTabRoleNoKey : (Any) -> Any? {
    override fun invoke(it: Any) = null
}
