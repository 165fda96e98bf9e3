package com.telravo.app.features.groupbuy

private class CityListKey(
    private val key: (CityListEntry) -> Any,
    private val items: List<CityListEntry>
) : (Int) -> Any {
    /**
     * p1 must be a valid index into items, or this throws.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
