package com.telravo.app.features.groupbuy

private class HomeItemNoType(private val items: List<GroupBuyHomeItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still indexes items, so an out-of-range index throws before returning null.
        items[index]
        return null
    }
}
