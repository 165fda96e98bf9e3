package com.telravo.app.features.airole.share

/** Maps an item index to the content type of the item at that index. */
public class FriendRowContentTypeAt<T>(

	private val contentType: Function1<@ParameterName("item") T, @ParameterName("result") Any?>,

	private val items: List<@ParameterName("item") T>,
) : Function1<@ParameterName("index") Int, @ParameterName("result") Any?> {

	/**
	 * A null result means the item has no content type; an index outside items throws.
	 */
	override fun invoke(index: Int): Any? = contentType(items[index])
}
