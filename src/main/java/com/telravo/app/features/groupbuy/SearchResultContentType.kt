package com.telravo.app.features.groupbuy

private class SearchResultContentType(
    private val contentType: (CitySearchItem) -> Any?,
    private val items: List<CitySearchItem>
) : (Int) -> Any? {
    /**
     * Content type comes from the item at p1; p1 must be in range.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
