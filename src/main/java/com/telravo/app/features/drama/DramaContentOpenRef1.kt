package com.telravo.app.features.drama

/**
 * Forwards all four arguments unchanged to openDrama, as a callback value.
 */
private object DramaContentOpenRef1 : (Int, Int, DramaItem, Int) -> Unit {
    override fun invoke(p1: Int, p2: Int, p3: DramaItem, p4: Int) {
        openDrama(p1, p2, p3, p4)
    }
}
