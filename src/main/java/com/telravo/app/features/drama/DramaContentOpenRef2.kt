package com.telravo.app.features.drama

/**
 * Same forwarding to openDrama as DramaContentOpenRef1, as a separate callback object.
 */
private object DramaContentOpenRef2 : (Int, Int, DramaItem, Int) -> Unit {
    override fun invoke(p1: Int, p2: Int, p3: DramaItem, p4: Int) {
        openDrama(p1, p2, p3, p4)
    }
}
