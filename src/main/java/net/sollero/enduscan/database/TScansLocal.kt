/*
 * Stores scans in T_SCANS_LOCAL, keyed by an ID_LOCAL value that getNextId derives from the
 * current maximum. The companion creates the table and drops and rebuilds it on upgrade. Instance
 * methods insert rows and look them up by id, by edition/location/bib, or by
 * edition/location/operator, then turn cursor rows into ScanResponse objects with fromServer
 * false. Each method takes an already open SQLiteDatabase and closes any cursor it opens for
 * itself. Methods that return a Cursor leave closing it to the caller.
 */
package net.sollero.enduscan.database

import android.content.ContentValues
import android.database.Cursor
import android.database.CursorIndexOutOfBoundsException
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import net.sollero.enduscan.model.ScanResponse

class TScansLocal {
    companion object {
        private const val TABLE_NAME = "T_SCANS_LOCAL"
        const val ID_LOCAL_COL = "ID_LOCAL"
        const val EDITION_ID_COL = "EDITION_ID"
        const val LOCATION_ID_COL = "LOCATION_ID"
        const val OPERATOR_ID_COL = "OPERATOR_ID"
        const val BIB_COL = "BIB"
        const val DATETIME_COL = "DATETIME"
        const val MODIFIED_COL = "MODIFIED"

        fun onCreate(database: SQLiteDatabase) {
            try {
                // _id is separate from ID_LOCAL, and lookups and deletes here go by ID_LOCAL,
                // which has no unique constraint.
                val sql = "CREATE TABLE $TABLE_NAME ( _id INTEGER PRIMARY KEY AUTOINCREMENT , $ID_LOCAL_COL INTEGER NOT NULL, $EDITION_ID_COL INTEGER NOT NULL, $LOCATION_ID_COL INTEGER, $OPERATOR_ID_COL INTEGER NOT NULL, $BIB_COL TEXT, $DATETIME_COL TEXT, $MODIFIED_COL INTEGER NOT NULL DEFAULT 0 );"
                database.execSQL(sql)
            } catch (e: Exception) {
                Log.e("Error", "Error on executing sql query for creating NSYNC db")
            }
        }

        /**
         * The version numbers are ignored: every upgrade drops the table with all its rows and
         * rebuilds it through onCreate.
         */
        fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            val sql = "DROP TABLE IF EXISTS $TABLE_NAME"
            database.execSQL(sql)
            onCreate(database)
        }
    }

    /**
     * modified is stored as an integer flag that readers test against 1. Returns false when insert
     * reports -1, meaning no row was written.
     */
    fun addData(db: SQLiteDatabase, id: Long, edition_id: Long, location_id: Long, operator_id: Long, bib: String?, datetime: String?, modified: Boolean): Boolean {
        val values = ContentValues()
        values.put(ID_LOCAL_COL, id)
        values.put(EDITION_ID_COL, edition_id)
        values.put(LOCATION_ID_COL, location_id)
        values.put(OPERATOR_ID_COL, operator_id)
        values.put(BIB_COL, bib)
        values.put(DATETIME_COL, datetime)
        values.put(MODIFIED_COL, modified)

        return db.insert(TABLE_NAME, null, values) != -1L
    }

    fun clearTable(db: SQLiteDatabase) {
        // Deletes every row but keeps the table.
        db.delete(TABLE_NAME, null, null)
    }

    /**
     * A null id counts as absent without querying; otherwise the result is true when at least one
     * row has that ID_LOCAL.
     */
    fun hasScan(db: SQLiteDatabase, id: Long?): Boolean {
        if (id == null) return false
        val cursor = db.query(TABLE_NAME, null, "$ID_LOCAL_COL = ?", arrayOf(id.toString()), null, null, null)
        val res = cursor.count > 0
        cursor.close()
        return res
    }

    fun getNextId(db: SQLiteDatabase): Long {
        var nextId = 0L
        // The aggregate always yields exactly one row. IFNULL turns an empty table into 1, so the
        // first id handed out is 2; with a current maximum of 41 the result is 42.
        val cursor = db.rawQuery("SELECT IFNULL(MAX($ID_LOCAL_COL), 1) AS $ID_LOCAL_COL FROM $TABLE_NAME", null)
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                try {
                    nextId = cursor.getLong(cursor.getColumnIndex(ID_LOCAL_COL))
                } catch (e: CursorIndexOutOfBoundsException) {
                    nextId = 0
                }
            }
        }
        cursor.close()
        return nextId + 1
    }

    /**
     * Matches on edition, location and bib only, so a scan by another operator at the same point
     * also counts as a duplicate.
     */
    fun hasDup(db: SQLiteDatabase, scan: ScanResponse): Boolean {
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME WHERE $EDITION_ID_COL = ? AND $LOCATION_ID_COL= ? AND $BIB_COL = ? ORDER BY $DATETIME_COL DESC", arrayOf(scan.editionId.toString(), scan.locationId.toString(), scan.bib.toString()))
        val res = cursor.count > 0
        cursor.close()
        return res
    }

    /**
     * Each row overwrites readScan, so under DATETIME DESC the scan returned has the smallest
     * DATETIME text; null when nothing matches. Only id and datetime come from the row, and the
     * other fields are copied from the argument.
     */
    fun getDup(db: SQLiteDatabase, scan: ScanResponse): ScanResponse? {
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME WHERE $EDITION_ID_COL = ? AND $LOCATION_ID_COL= ? AND $BIB_COL = ? ORDER BY $DATETIME_COL DESC", arrayOf(scan.editionId.toString(), scan.locationId.toString(), scan.bib.toString()))
        var readScan: ScanResponse? = null
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                val id_local = cursor.getLong(cursor.getColumnIndex(ID_LOCAL_COL))
                val datetime = cursor.getString(cursor.getColumnIndex(DATETIME_COL))
                readScan = ScanResponse(id_local, scan.editionId, scan.locationId, scan.operatorId, scan.bib, datetime, fromServer = false)
            }
        }
        cursor.close()
        return readScan
    }

    /**
     * Returns the number of rows deleted: 0 for a null id or no match, and more than 1 if ids
     * repeat.
     */
    fun delete(db: SQLiteDatabase, id: Long?): Int {
        if (id == null) return 0
        return db.delete(TABLE_NAME, "$ID_LOCAL_COL = ?", arrayOf(id.toString()))
    }

    /**
     * operatorId is not part of the filter and is only copied into each result. The Long ids are
     * written straight into the SQL text.
     */
    fun getData2Search(db: SQLiteDatabase, editionId: Long, locationId: Long, operatorId: Long): ArrayList<ScanResponse> {
        val scans = ArrayList<ScanResponse>()
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME WHERE $BIB_COL IS NOT NULL AND $EDITION_ID_COL = $editionId AND $LOCATION_ID_COL = $locationId ORDER BY DATETIME DESC", null)
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndex(ID_LOCAL_COL))
                val bib = cursor.getString(cursor.getColumnIndex(BIB_COL))
                val datetime = cursor.getString(cursor.getColumnIndex(DATETIME_COL))
                scans.add(ScanResponse(id, editionId, locationId, operatorId, bib, datetime, fromServer = false))
            }
        }
        cursor.close()
        return scans
    }

    fun findBibCaseInsensitive(db: SQLiteDatabase, bib2find: String, editionId: Long, locationId: Long): Cursor {
        // NOCASE applies only to the bib comparison, so "a12" matches "A12". The cursor stays open
        // for the caller.
        return db.query(TABLE_NAME, null, "$BIB_COL = ? COLLATE NOCASE AND $EDITION_ID_COL = $editionId AND $LOCATION_ID_COL = $locationId", arrayOf(bib2find), null, null, "DATETIME DESC")
    }

    fun hasData(db: SQLiteDatabase): Boolean {
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME", null)
        val hasData = cursor.count > 0
        cursor.close()
        return hasData
    }

    /**
     * Opens the same filtered cursor as getData only to count its rows, then closes it.
     */
    fun hasData(db: SQLiteDatabase, editionId: Long, locationId: Long, operator_id: Long): Boolean {
        val cursor = getData(db, editionId, locationId, operator_id)
        val hasData = cursor.count > 0
        cursor.close()
        return hasData
    }

    fun getData(db: SQLiteDatabase, editionId: Long, locationId: Long, operator_id: Long): Cursor {
        // The arguments are bound in the order location, edition, operator to match the WHERE
        // clause.
        return db.rawQuery("SELECT * FROM $TABLE_NAME WHERE $LOCATION_ID_COL = ? AND $EDITION_ID_COL = ? AND $OPERATOR_ID_COL = ?", arrayOf(locationId.toString(), editionId.toString(), operator_id.toString()))
    }

    /**
     * Returns every local row for this edition, location and operator, with modified true only
     * when the stored flag is 1.
     */
    fun getScansUnsync(db: SQLiteDatabase, editionId: Long, locationId: Long, operator_id: Long): ArrayList<ScanResponse> {
        val scans = ArrayList<ScanResponse>()
        val cursor = getData(db, editionId, locationId, operator_id)
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndex(ID_LOCAL_COL))
                val bib = cursor.getString(cursor.getColumnIndex(BIB_COL))
                val datetime = cursor.getString(cursor.getColumnIndex(DATETIME_COL))
                val modificado = cursor.getInt(cursor.getColumnIndex(MODIFIED_COL)) == 1
                val scan = ScanResponse(id, editionId, locationId, operator_id, bib, datetime, fromServer = false, modified = modificado)
                scan.fromServer = false
                scans.add(scan)
            }
        }
        cursor.close()
        return scans
    }

    /**
     * Same conversion as the filtered overload, but over all rows, taking edition, location and
     * operator from each row.
     */
    fun getScansUnsync(db: SQLiteDatabase): ArrayList<ScanResponse> {
        val scans = ArrayList<ScanResponse>()
        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME", null)
        if (cursor.count > 0) {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndex(ID_LOCAL_COL))
                val editionId = cursor.getLong(cursor.getColumnIndex(EDITION_ID_COL))
                val locationId = cursor.getLong(cursor.getColumnIndex(LOCATION_ID_COL))
                val operatorId = cursor.getLong(cursor.getColumnIndex(OPERATOR_ID_COL))
                val bib = cursor.getString(cursor.getColumnIndex(BIB_COL))
                val datetime = cursor.getString(cursor.getColumnIndex(DATETIME_COL))
                val modificado = cursor.getInt(cursor.getColumnIndex(MODIFIED_COL)) == 1
                val scan = ScanResponse(id, editionId, locationId, operatorId, bib, datetime, fromServer = false, modified = modificado)
                scan.fromServer = false
                scans.add(scan)
            }
        }
        cursor.close()
        return scans
    }
}
