package com.telravo.app.features.groupbuy

private class SearchResultKey(
    private val key: (CitySearchItem) -> Any,
    private val items: List<CitySearchItem>
) : (Int) -> Any {
    /**
     * index must be a valid index into items, or this throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
