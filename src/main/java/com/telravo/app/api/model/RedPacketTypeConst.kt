/*
 * Integer codes 1 to 3 naming the kinds of red packet.
 */
package com.telravo.app.api.model

object RedPacketTypeConst {
    const val EXCLUSIVE = 1
    const val NORMAL = 2
    const val LUCKY = 3
}
