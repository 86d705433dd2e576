/*
 * Shared helpers for the screens: conversion between local times and the server's UTC strings, the
 * error and logout dialogs, switching the bib field's input type and sending scans. saveScan sends
 * a single scan through NetworkManager when a network is reported; otherwise it calls the error
 * callback at once, which stores the scan locally. It counts sends in flight on the progress bar's
 * tag. sendScanUnsync resets serverProcessed, then deletes each scan's local row and sends it,
 * with the unsync callbacks reporting back through that counter.
 */
package net.sollero.enduscan.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimeZone

import net.sollero.enduscan.R
import net.sollero.enduscan.activity.LoginActivity
import net.sollero.enduscan.activity.MainActivity
import net.sollero.enduscan.adapter.ScansAdapter
import net.sollero.enduscan.database.TScansLocal
import net.sollero.enduscan.model.EditionResponse
import net.sollero.enduscan.model.LocationsReloadedResponse
import net.sollero.enduscan.model.ScanResponse
import net.sollero.enduscan.network.NetworkManager

object Utils {
    const val TAG = "Utils"
    /**
     * The quotes make T and Z literal letters, so the trailing Z is matched as text and not as a
     * zone; the zone comes from the formatter's own setting.
     */
    private const val ISO_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"

    /**
     * Replies of the sends started by sendScanUnsync, raised by the unsync callbacks and read by
     * the SendUnsyncScans thread.
     */
    @Volatile
    var serverProcessed: Int = 0

    /**
     * Marks a label as required, for example "Nome utente" becomes "Nome utente *".
     */
    fun showAsRequired(text: String): String = "$text *"

    /**
     * Only afterTextChanged is forwarded, and the callback receives no arguments.
     */
    fun getTextListener(afterChange: () -> Unit): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = afterChange()
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network counts as offline, so clearing it is enough to take the offline
        // path in saveScan.
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** The date as "yyyy-MM-dd HH:mm:ss" in UTC. */
    fun getLocal2UTC(date: Date): String {
        // A new formatter on every call, so no SimpleDateFormat instance is shared between
        // threads.
        val format = SimpleDateFormat(ConstantsUtils.DATETIME_FORMAT, Locale.ITALY)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }

    /** Reads "yyyy-MM-ddTHH:mm:ssZ" holding a local date and time. */
    fun getTimeFromString(dateTime: String): Date =
        SimpleDateFormat(ISO_DATETIME_FORMAT, Locale.ITALY).parse(dateTime)!!

    /** The stored UTC "yyyy-MM-ddTHH:mm:ssZ" as local "yyyy-MM-dd HH:mm:ss". */
    fun getUTC2Local(dateTime: String): String {
        // Parsed as UTC and formatted in the default zone, so in a zone two hours ahead 07:00:00Z
        // becomes 09:00:00.
        val utc = SimpleDateFormat(ISO_DATETIME_FORMAT, Locale.ITALY)
        utc.timeZone = TimeZone.getTimeZone("UTC")
        return SimpleDateFormat(ConstantsUtils.DATETIME_FORMAT, Locale.ITALY).format(utc.parse(dateTime)!!)
    }

    fun startNewMain(
        activity: AppCompatActivity,
        edition: EditionResponse,
        locationsByEdition: HashMap<Long, ArrayList<LocationsReloadedResponse>>,
        operatorId: Long
    ) {
        // StartNewMainTask receives both this intent and the same values, and it is what starts
        // the screen.
        val intent = Intent(activity, MainActivity::class.java)
        intent.putExtra(ConstantsUtils.EDITION, edition)
        intent.putExtra(ConstantsUtils.HM_LOCATIONS, locationsByEdition)
        intent.putExtra(ConstantsUtils.OPERATOR_ID, operatorId)
        // The timer is a daemon, so it does not keep the process alive; a delay of 0 runs the task
        // at once on the timer thread.
        Timer("$TAG Start Main", true).schedule(StartNewMainTask(intent, edition, locationsByEdition, operatorId, activity), 0)
    }

    /**
     * An unknown edition gives an empty array; names are ordered by location id, not
     * alphabetically.
     */
    fun getOrderedLocationsFromEdition(editionId: Long, locations: HashMap<Long, ArrayList<LocationsReloadedResponse>>): Array<String> =
        locations[editionId].orEmpty().sortedBy { it.id }.map { it.name }.toTypedArray()

    /**
     * Returns -1 when the edition or the name is absent; with duplicate names the first one in the
     * list wins.
     */
    fun getLocationIdFromEdition(editionId: Long, name: String, locations: HashMap<Long, ArrayList<LocationsReloadedResponse>>): Long =
        locations[editionId]?.firstOrNull { it.name == name }?.id ?: -1

    fun checkEvent(name: String, events: Array<String>): Boolean = events.contains(name)

    fun getSnackBar(context: Context, view: View): Snackbar =
        Snackbar.make(view, context.getString(R.string.datetime_set), Snackbar.LENGTH_INDEFINITE)

    /**
     * Not cancelable, so the dialog can only be left through the logout button.
     */
    fun showLogoutDialog(activity: Activity, prefs: SharedPreferences) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.error_message_title)
            .setMessage(R.string.no_event_logout)
            .setCancelable(false)
            .setPositiveButton(R.string.logout, null)
            .create()
        dialog.show()
        // Set after show(), so the button only logs out and the dialog closes itself afterwards.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(LogoutClickListener(activity, prefs, dialog))
    }

    /**
     * Both the last-login keys and the current credentials are removed; NEW_TASK with CLEAR_TASK
     * leaves login as the only screen in a fresh task, which also lets a non-activity context
     * start it.
     */
    fun appLogout(context: Context, prefs: SharedPreferences) {
        prefs.edit()
            .remove(ConstantsUtils.LAST_LOGIN)
            .remove(ConstantsUtils.LAST_USERNAME)
            .remove(ConstantsUtils.LAST_PW)
            .remove(ConstantsUtils.USERNAME)
            .remove(ConstantsUtils.PW)
            .apply()
        val intent = Intent(context, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(intent)
    }

    fun openNoMatchingBibDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.error_message_title)
            .setMessage(R.string.no_matching_bib)
            .setPositiveButton(R.string.ok, NoMatchingBibDialogListener)
            .create()
            .show()
    }

    /** Switches the field between text and number input; the button offers the other one. */
    fun changeInputTypeGeneric(view: View, button: Button) {
        if (view is EditText) {
            // The class bits are masked, so variation flags on a number field do not affect the
            // check; the plain assignment below drops any variation flags.
            if (view.inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_NUMBER) {
                view.inputType = InputType.TYPE_CLASS_TEXT
                button.text = ConstantsUtils.BT_123
            } else {
                view.inputType = InputType.TYPE_CLASS_NUMBER
                button.text = ConstantsUtils.BT_ABC
            }
        }
    }

    fun requestCameraPermission(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.error_message_title)
            .setMessage(R.string.permission_camera_rationale)
            .setPositiveButton(R.string.ok, RequestCameraPermissionListener(activity, arrayOf(Manifest.permission.CAMERA)))
            .create()
            .show()
    }

    /** Sends the scan; offline, or when the send fails, the error callback stores it locally. */
    fun saveScan(context: Context, db: SQLiteDatabase, scan: ScanResponse, adapter: ScansAdapter?) {
        // An edit of an unsynced row of the list: that local row goes, the copy takes its place
        if (!scan.fromServer && adapter?.getList()?.removeAll { !it.fromServer && it.id == scan.id } == true) {
            // Only reached when the adapter really held such an unsynced row; scans from the
            // server keep their rows.
            TScansLocal().delete(db, scan.id)
        }
        // Outside an activity, no button or progress bar is looked up and both stay null.
        val activity = context as? Activity
        val syncBT = activity?.findViewById<Button>(R.id.bt_sync)
        val progress = activity?.findViewById<ProgressBar>(R.id.pb_main)
        progress?.let {
            // The tag counts sends started here, treating an unset tag as 0; two quick scans leave
            // it at 2.
            it.tag = (it.tag as? Int ?: 0) + 1
            it.visibility = View.VISIBLE
        }
        val errorCallback = SendScanErrorCallback(scan, db, adapter, syncBT, context, progress)
        // Offline, the error callback runs synchronously on the calling thread with the network
        // error text.
        if (isNetworkAvailable(context)) {
            NetworkManager(context).saveScan(scan, SendScanSuccessCallback(db, adapter, scan, syncBT, context, progress), errorCallback)
        } else {
            errorCallback(context.getString(R.string.error_network))
        }
    }

    /**
     * Identical to saveScan; both names lead to the same path.
     */
    fun sendScan(context: Context, db: SQLiteDatabase, scan: ScanResponse, adapter: ScansAdapter?) =
        saveScan(context, db, scan, adapter)

    fun sendScanUnsync(context: Context, db: SQLiteDatabase, scans: ArrayList<ScanResponse>) {
        // Reset before any send, so replies from an earlier sync are not counted.
        serverProcessed = 0
        val networkManager = NetworkManager(context)
        for (scan in scans) {
            // The local row is removed before its send; the error callback gets the db for the
            // case where the send fails.
            TScansLocal().delete(db, scan.id)
            networkManager.saveScan(scan, SendScanUnsyncSuccessCallback(scan), SendScanUnsyncErrorCallback(scan, db))
        }
    }
}
