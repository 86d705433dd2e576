/*
 * Keeps scans in T_SCANS_SERVER, keyed by ID_SERVER, using the same create, drop-and-rebuild,
 * insert, lookup and delete pattern as the local table. Every method that builds ScanResponse
 * objects from rows marks them fromServer true and reads back the MODIFIED flag. It differs from
 * the local table in two ways: getNextId starts from 0 on an empty table, and the search methods
 * take no edition or location filter, so they cover all stored scans.
 */
package net.sollero.enduscan.database

import android.content.ContentValues
import android.database.Cursor
import android.database.CursorIndexOutOfBoundsException
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import net.sollero.enduscan.model.ScanResponse

class TScansServer {
    companion object {
        private const val TABLE_NAME = "T_SCANS_SERVER"
        const val ID_SERVER_COL = "ID_SERVER"
        const val EDITION_ID_COL = "EDITION_ID"
        const val LOCATION_ID_COL = "LOCATION_ID"
        const val OPERATOR_ID_COL = "OPERATOR_ID"
        const val BIB_COL = "BIB"
        const val DATETIME_COL = "DATETIME"
        const val MODIFIED_COL = "MODIFIED"

        fun onCreate(database: SQLiteDatabase) {
            try {
                // ID_SERVER has no unique constraint, so delete removes every row that shares an
                // id.
                val sql = "CREATE TABLE $TABLE_NAME ( _id INTEGER PRIMARY KEY AUTOINCREMENT , $ID_SERVER_COL INTEGER NOT NULL, $EDITION_ID_COL INTEGER NOT NULL, $LOCATION_ID_COL INTEGER, $OPERATOR_ID_COL INTEGER NOT NULL, $BIB_COL TEXT, $DATETIME_COL TEXT, $MODIFIED_COL INTEGER NOT NULL DEFAULT 0 );"
                database.execSQL(sql)
            } catch (e: Exception) {
                Log.e("Error", "Error on executing sql query for creating SERVER db")
            }
        }

        /**
         * Both version arguments are unused, so any upgrade discards all stored server scans.
         */
        fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            val sql = "DROP TABLE IF EXISTS $TABLE_NAME"
            database.execSQL(sql)
            onCreate(database)
        }
    }

    /**
     * Same column mapping as the local insert, with id going into ID_SERVER. Returns true only
     * when insert did not return -1.
     */
    fun addData(db: SQLiteDatabase, id: Long, edition_id: Long, location_id: Long, operator_id: Long, bib: String?, datetime: String?, modified: Boolean): Boolean {
        val values = ContentValues()
        values.put(ID_SERVER_COL, id)
        values.put(EDITION_ID_COL, edition_id)
        values.put(LOCATION_ID_COL, location_id)
        values.put(OPERATOR_ID_COL, operator_id)
        values.put(BIB_COL, bib)
        values.put(DATETIME_COL, datetime)
        values.put(MODIFIED_COL, modified)
        return db.insert(TABLE_NAME, null, values) != -1L
    }

    fun clearTable(db: SQLiteDatabase) {
        db.delete(TABLE_NAME, null, null)
    }

    fun getNextId(db: SQLiteDatabase): Long {
        var nextId = 0L
        // IFNULL defaults to 0 here, so an empty table yields 1, and a maximum of 120 yields 121.
        val cursor = db.rawQuery("SELECT IFNULL(MAX($ID_SERVER_COL), 0) AS $ID_SERVER_COL FROM $TABLE_NAME", null)
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                try {
                    nextId = cursor.getLong(cursor.getColumnIndex(ID_SERVER_COL))
                } catch (e: CursorIndexOutOfBoundsException) {
                    nextId = 0
                }
            }
        }
        cursor.close()
        return nextId + 1
    }

    fun hasScan(db: SQLiteDatabase, id: Long?): Boolean {
        if (id == null) return false
        val cursor = db.query(TABLE_NAME, null, "$ID_SERVER_COL = ?", arrayOf(id.toString()), null, null, null)
        val res = cursor.count > 0
        cursor.close()
        return res
    }

    /**
     * The operator is ignored: a duplicate only needs edition, location and bib to match.
     */
    fun hasDup(db: SQLiteDatabase, scan: ScanResponse): Boolean {
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME WHERE $EDITION_ID_COL = ? AND $LOCATION_ID_COL= ? AND $BIB_COL = ? ORDER BY $DATETIME_COL DESC", arrayOf(scan.editionId.toString(), scan.locationId.toString(), scan.bib.toString()))
        val res = cursor.count > 0
        cursor.close()
        return res
    }

    /**
     * The last row read wins, which under DATETIME DESC is the smallest DATETIME text. Id,
     * datetime and MODIFIED come from the row, and the rest is copied from the argument.
     */
    fun getDup(db: SQLiteDatabase, scan: ScanResponse): ScanResponse? {
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME WHERE $EDITION_ID_COL = ? AND $LOCATION_ID_COL= ? AND $BIB_COL = ? ORDER BY $DATETIME_COL DESC", arrayOf(scan.editionId.toString(), scan.locationId.toString(), scan.bib.toString()))
        var readScan: ScanResponse? = null
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                val idServer = cursor.getLong(cursor.getColumnIndex(ID_SERVER_COL))
                val datetime = cursor.getString(cursor.getColumnIndex(DATETIME_COL))
                val modificado = cursor.getInt(cursor.getColumnIndex(MODIFIED_COL)) == 1
                readScan = ScanResponse(idServer, scan.editionId, scan.locationId, scan.operatorId, scan.bib, datetime, fromServer = true, modified = modificado)
            }
        }
        cursor.close()
        return readScan
    }

    /**
     * Bind order is location, edition, operator. The caller must close the returned cursor.
     */
    fun getData(db: SQLiteDatabase, editionId: Long, locationId: Long, operator_id: Long): Cursor {
        return db.rawQuery("SELECT * FROM $TABLE_NAME WHERE $LOCATION_ID_COL = ? AND $EDITION_ID_COL = ? AND $OPERATOR_ID_COL = ?", arrayOf(locationId.toString(), editionId.toString(), operator_id.toString()))
    }

    /**
     * The scans end with fromServer true because of the assignment after construction.
     */
    fun getScans(db: SQLiteDatabase, editionId: Long, locationId: Long, operator_id: Long): ArrayList<ScanResponse> {
        val scans = ArrayList<ScanResponse>()
        val cursor = getData(db, editionId, locationId, operator_id)
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndex(ID_SERVER_COL))
                val bib = cursor.getString(cursor.getColumnIndex(BIB_COL))
                val datetime = cursor.getString(cursor.getColumnIndex(DATETIME_COL))
                val modificado = cursor.getInt(cursor.getColumnIndex(MODIFIED_COL)) == 1
                val scan = ScanResponse(id, editionId, locationId, operator_id, bib, datetime, fromServer = false, modified = modificado)
                scan.fromServer = true

                scans.add(scan)
            }
        }
        cursor.close()
        return scans
    }

    /**
     * Covers every edition, location and operator. It leaves out rows whose bib is NULL or a
     * single space and puts the newest DATETIME text first.
     */
    fun getData2Search(db: SQLiteDatabase): ArrayList<ScanResponse> {
        val scans = ArrayList<ScanResponse>()
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME WHERE $BIB_COL IS NOT NULL AND $BIB_COL <> ' ' ORDER BY DATETIME DESC", null)
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndex(ID_SERVER_COL))
                val editionId = cursor.getLong(cursor.getColumnIndex(EDITION_ID_COL))
                val locationId = cursor.getLong(cursor.getColumnIndex(LOCATION_ID_COL))
                val operatorId = cursor.getLong(cursor.getColumnIndex(OPERATOR_ID_COL))
                val bib = cursor.getString(cursor.getColumnIndex(BIB_COL))
                val datetime = cursor.getString(cursor.getColumnIndex(DATETIME_COL))
                val modificado = cursor.getInt(cursor.getColumnIndex(MODIFIED_COL)) == 1
                scans.add(ScanResponse(id, editionId, locationId, operatorId, bib, datetime, fromServer = true, modified = modificado))
            }
        }
        cursor.close()
        return scans
    }

    /**
     * No edition or location filter applies, so matches come from all stored scans. The caller
     * closes the cursor.
     */
    fun findBibCaseInsensitive(db: SQLiteDatabase, bib2find: String): Cursor {
        return db.query(TABLE_NAME, null, "$BIB_COL = ? COLLATE NOCASE", arrayOf(bib2find), null, null, "DATETIME DESC")
    }

    /**
     * Returns the number of rows removed, or 0 for a null id.
     */
    fun delete(db: SQLiteDatabase, id: Long?): Int {
        if (id == null) return 0
        return db.delete(TABLE_NAME, "$ID_SERVER_COL = ?", arrayOf(id.toString()))
    }
}
