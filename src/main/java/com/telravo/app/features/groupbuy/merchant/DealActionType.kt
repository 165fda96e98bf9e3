/*
 * Three action kinds for a deal, carried by DealAction's type field.
 */
package com.telravo.app.features.groupbuy.merchant

enum class DealActionType {
  ON_SHELF, OFF_SHELF, DELETE
}
