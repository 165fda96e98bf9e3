/*
 * Function object that forwards its four arguments, including the start episode, unchanged to
 * openDrama.
 */
package com.telravo.app.features.drama

private object DramaContentOpenRef2 : (Int, Int, DramaItem, Int) -> Unit {
    override fun invoke(freeEpisodes: Int, adEpisodes: Int, item: DramaItem, startEpisode: Int) {
        openDrama(freeEpisodes, adEpisodes, item, startEpisode)
    }
}
