/*
 * Private, so only this file can use these three add states.
 */
package com.telravo.app.features.search

private enum class SearchFriendAddState { HIDDEN, PENDING, CAN_APPLY }
