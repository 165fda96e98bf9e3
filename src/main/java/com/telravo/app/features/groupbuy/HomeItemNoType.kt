package com.telravo.app.features.groupbuy

private class HomeItemNoType(private val items: List<GroupBuyHomeItem>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // Still indexes items, so an out-of-range p1 throws before returning null.
        items[p1]
        return null
    }
}
