/*
 * Holds the file name of the app's SQLite database.
 */
package com.telravo.app.core.storage

const val DATABASE_NAME: String = "paopao.db"
