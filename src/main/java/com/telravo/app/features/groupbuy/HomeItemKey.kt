package com.telravo.app.features.groupbuy

private class HomeItemKey(
    private val key: (Int, GroupBuyHomeItem) -> Any,
    private val items: List<GroupBuyHomeItem>
) : (Int) -> Any {
    /**
     * Key sees both position and item, so a key may depend on index.
     */
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
