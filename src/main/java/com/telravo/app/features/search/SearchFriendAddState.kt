/*
 * The three add-friend button states of a search result row.
 */
package com.telravo.app.features.search

enum class SearchFriendAddState { HIDDEN, PENDING, CAN_APPLY }
