package com.telravo.app.features.airole.share

/**
 * Maps an item index to the key of the item at that index.
 */
public class OtherConversationRowKeyAt<T>(

	private val key: Function1<@ParameterName("item") T, @ParameterName("result") Any>,

	private val items: List<@ParameterName("item") T>,
) : Function1<@ParameterName("index") Int, @ParameterName("result") Any> {

	/**
	 * The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
	 */
	override fun invoke(index: Int): Any = key(items[index])
}
