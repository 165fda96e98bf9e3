/*
 * Builds the Android SQLite driver for the app database, opening the DATABASE_NAME file with the
 * generated PaopaoDatabase schema.
 */
package com.telravo.app.core.storage

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.telravo.app.db.PaopaoDatabase

class DatabaseDriverFactory(private val context: Context) {
    fun createDriver(): SqlDriver = AndroidSqliteDriver(
        schema = PaopaoDatabase.Schema,
        context = context,
        name = DATABASE_NAME
    )
}
