package com.telravo.app.features.groupbuy

private class CityListContentType(
    private val contentType: (CityListEntry) -> Any?,
    private val items: List<CityListEntry>
) : (Int) -> Any? {
    /**
     * Content type comes from the entry at index; index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
