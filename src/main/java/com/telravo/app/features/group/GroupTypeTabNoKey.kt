package com.telravo.app.features.group

// Default per-item content type: none.
internal object GroupTypeTabNoKey : (Any?) -> Any? {
  /**
   * Returns null for every item, whatever its value.
   */
  override fun invoke(item: Any?): Any? = null
}
