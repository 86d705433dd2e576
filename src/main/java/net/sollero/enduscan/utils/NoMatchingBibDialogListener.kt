/*
 * Stateless button handler that only cancels whichever dialog called it.
 */
package net.sollero.enduscan.utils

import android.content.DialogInterface

object NoMatchingBibDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.cancel()
}
