// Part of the stand-in for the app's backend (stubs/server): the list of areas, each a file that
// registers its endpoints with Routes.
package com.telravo.stub

object Areas {
    val all: List<() -> Unit> = listOf(::configRoutes, ::authRoutes, ::mineRoutes, ::miscRoutes, ::payRoutes, ::friendRoutes, ::groupRoutes, ::walletRoutes, ::packetRoutes, ::circleRoutes, ::rtcRoutes, ::aiRoutes, ::imRoutes,
        ::groupBuyRoutes, ::groupBuyMerchantRoutes, ::groupBuyProviderRoutes, ::shopRoutes, ::merchantRoutes)
}
