package com.telravo.app.features.groupbuy

private class SearchResultKey(
    private val key: (CitySearchItem) -> Any,
    private val items: List<CitySearchItem>
) : (Int) -> Any {
    /**
     * p1 must be a valid index into items, or this throws.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
