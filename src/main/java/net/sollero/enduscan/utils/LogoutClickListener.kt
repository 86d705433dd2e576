/*
 * Click handler that ends the session through Utils.appLogout with the given preferences, then
 * closes the warning dialog it belongs to.
 */
package net.sollero.enduscan.utils

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.view.View

class LogoutClickListener(
    private val context: Context,
    private val sharedPreferences: SharedPreferences,
    private val warningDialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Chiudo la sessione
        Utils.appLogout(context, sharedPreferences)
        warningDialog.dismiss()
    }
}
