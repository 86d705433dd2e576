/*
 * Handles a successful send of one scan. The scan returned by the server is stored in the server
 * scans table and placed in the adapter list where the sent scan was. The list is then reordered
 * and redrawn, and a sound plays. A null response does nothing, not even the progress decrement.
 * The progress bar's tag is a count of pending sends that this callback shares with the error
 * callback.
 */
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
import net.sollero.enduscan.database.TScansServer
import net.sollero.enduscan.model.ScanResponse

class SendScanSuccessCallback(
    private val db: SQLiteDatabase,
    private val adapter: ScansAdapter?,
    private val scan: ScanResponse,
    private val syncBT: Button?,
    private val context: Context,
    private val progress: ProgressBar?
) : (ScanResponse?) -> Unit {

    override fun invoke(scanResponse: ScanResponse?) {
        scanResponse?.let {
            Log.i(Utils.TAG, "Scan salvata correttamente")
            // Aggiorno il database
            it.fromServer = true
            // The response must carry an id, or the non-null assertion throws.
            TScansServer().addData(
                db,
                it.id!!,
                it.editionId,
                it.locationId,
                it.operatorId,
                it.bib,
                it.dateTime,
                false
            )

            // Aggiorno la lista scansioni dell'adapter
            adapter?.let { adapter ->
                // Cerco la scan nell'adapter
                val index = adapter.find(scan.id)

                // Se esiste, la sostituisco, altrimenti aggiungo la scansione
                if (index != null) adapter.getList()[index] = scanResponse else adapter.getList().add(scanResponse)

                // The lookup above uses the sent scan's id, so that entry is replaced even if the
                // server returned a different id.
                adapter.orderScans()
                syncBT?.visibility = adapter.syncButtonVisibility()

                adapter.notifyDataSetChanged()
                MediaPlayer.create(context, R.raw.accomplished).apply { setOnCompletionListener { it.release() } }.start()
            }

            progress?.let { p ->
                p.tag = (p.tag as? Int ?: 0) - 1
                // Clamping stops extra completions from going negative: with tag 1, two
                // completions give 0, not -1, and the bar is hidden.
                if ((p.tag as? Int ?: 0) <= 0) {
                    p.tag = 0
                    p.visibility = View.GONE
                }
            }
        }
    }
}
