package com.telravo.app.features.groupbuy

private class CityListKey(
    private val key: (CityListEntry) -> Any,
    private val items: List<CityListEntry>
) : (Int) -> Any {
    /**
     * index must be a valid index into items, or this throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
