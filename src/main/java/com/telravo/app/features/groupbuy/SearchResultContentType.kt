package com.telravo.app.features.groupbuy

private class SearchResultContentType(
    private val contentType: (CitySearchItem) -> Any?,
    private val items: List<CitySearchItem>
) : (Int) -> Any? {
    /**
     * Content type comes from the item at index; index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
