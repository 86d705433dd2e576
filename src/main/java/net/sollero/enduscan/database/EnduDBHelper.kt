/*
 * Opens the EnduDB SQLite database and hands schema creation and upgrades to the two scan tables,
 * the server table first and the local table second.
 */
package net.sollero.enduscan.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class EnduDBHelper(val context: Context) : SQLiteOpenHelper(context, "EnduDB", null, DATABASE_VERSION) {
    companion object {
        /**
         * Raising this number triggers onUpgrade, which drops and recreates both scan tables and
         * discards their rows.
         */
        private const val DATABASE_VERSION = 2
    }

    override fun onCreate(db: SQLiteDatabase) {
        TScansServer.onCreate(db)
        TScansLocal.onCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        TScansServer.onUpgrade(db, oldVersion, newVersion)
        TScansLocal.onUpgrade(db, oldVersion, newVersion)
    }
}
