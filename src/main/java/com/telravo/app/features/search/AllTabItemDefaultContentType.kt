/*
 * Ignores its argument and yields null as every item's content type.
 */
package com.telravo.app.features.search

private val allTabItemDefaultContentType = { _: Any? -> null }
