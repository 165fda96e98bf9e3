package com.telravo.app.features.groupbuy

private class CityListContentType(
    private val contentType: (CityListEntry) -> Any?,
    private val items: List<CityListEntry>
) : (Int) -> Any? {
    /**
     * Content type comes from the entry at p1; p1 must be in range.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
