/*
 * Logs a successful resend and increments Utils.serverProcessed. A null response is ignored and
 * leaves the counter unchanged.
 */
package net.sollero.enduscan.utils

import android.util.Log

import net.sollero.enduscan.model.ScanResponse

class SendScanUnsyncSuccessCallback(private val scan: ScanResponse) : (ScanResponse?) -> Unit {

    override fun invoke(scanResponse: ScanResponse?) {
        // Scan salvata
        scanResponse?.let {
            Log.i(Utils.TAG, "Scan inviata correttamente del bib ${scan.bib}")
            Utils.serverProcessed++
        }
    }
}
