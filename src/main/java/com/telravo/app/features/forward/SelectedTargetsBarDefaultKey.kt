/*
 * Ignores its argument and returns null, so no explicit item key is given.
 */
package com.telravo.app.features.forward

public object SelectedTargetsBarDefaultKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
