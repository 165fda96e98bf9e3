/*
 * Ignores its argument and yields null for every item's key.
 */
package com.telravo.app.features.search

private val allTabItemDefaultKey = { _: Any? -> null }
