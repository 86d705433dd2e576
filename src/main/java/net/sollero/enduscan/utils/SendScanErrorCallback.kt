package net.sollero.enduscan.utils

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.media.MediaPlayer
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar

import net.sollero.enduscan.R
import net.sollero.enduscan.adapter.ScansAdapter
import net.sollero.enduscan.database.TScansLocal
import net.sollero.enduscan.database.TScansServer
import net.sollero.enduscan.model.ScanResponse

class SendScanErrorCallback(
    private val scan: ScanResponse,
    private val db: SQLiteDatabase,
    private val adapter: ScansAdapter?,
    private val syncBT: Button?,
    private val context: Context,
    private val progress: ProgressBar?
) : (String) -> Unit {

    override fun invoke(message: String) {
        Log.i(Utils.TAG, "Messaggio di errore: $message")
        Log.d(Utils.TAG, "Errore nella chiamata save")

        // Salvo la scansione nel database locale
        if (scan.id == null)
            // A scan without an id gets one past the highest id of either table, as in
            // recordPassage, so it never takes an id held by a server or local row; an existing
            // id is kept.
            scan.id = maxOf(TScansServer().getNextId(db), TScansLocal().getNextId(db))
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

        // Marking the scan as not from the server lets the adapter count it as pending in
        // syncButtonVisibility.
        scan.fromServer = false
        adapter?.let {
            // Ricarico le scansioni locali nell'adapter
            it.refreshLocal(db, scan.editionId, scan.locationId, scan.operatorId)
            syncBT?.visibility = it.syncButtonVisibility()
            MediaPlayer.create(context, R.raw.accomplished).apply { setOnCompletionListener { it.release() } }.start()
        }

        // Same in-flight counter as the success path, so the bar hides only after every pending
        // send has finished, whether it succeeded or failed.
        progress?.let { p ->
            p.tag = (p.tag as? Int ?: 0) - 1
            if ((p.tag as? Int ?: 0) <= 0) {
                p.tag = 0
                p.visibility = View.GONE
            }
        }
    }
}
