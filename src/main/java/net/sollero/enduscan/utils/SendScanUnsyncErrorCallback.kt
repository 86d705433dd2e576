/*
 * When resending an unsynced scan fails, the scan gets the next local id and is written back to
 * the local table. Utils.serverProcessed is then incremented, as on success, so failures and
 * successes are counted alike.
 */
package net.sollero.enduscan.utils

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import net.sollero.enduscan.database.TScansLocal
import net.sollero.enduscan.model.ScanResponse

class SendScanUnsyncErrorCallback(
    private val scan: ScanResponse,
    private val db: SQLiteDatabase
) : (String) -> Unit {

    override fun invoke(message: String) {
        Log.e(Utils.TAG, "Messaggio di errore del bib ${scan.bib}: $message")
        Log.d(Utils.TAG, "Errore nella chiamata save")

        scan.id = TScansLocal().getNextId(db)
        TScansLocal().addData(
            db,
            scan.id!!,
            scan.editionId,
            scan.locationId,
            scan.operatorId,
            scan.bib,
            scan.dateTime,
            scan.modified
        )

        Utils.serverProcessed++
    }
}
