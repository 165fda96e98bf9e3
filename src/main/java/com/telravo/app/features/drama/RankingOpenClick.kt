/*
 * Click callback that calls the three-argument openDrama with its captured episode counts and
 * item, without passing a start episode.
 */
package com.telravo.app.features.drama

internal class RankingOpenClick(
    private val freeEpisodes: Int,
    private val adEpisodes: Int,
    private val item: DramaItem,
) : () -> Unit {
    override fun invoke() {
        openDrama(freeEpisodes, adEpisodes, item)
    }
}
