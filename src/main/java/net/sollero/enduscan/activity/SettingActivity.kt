/*
 * Lets the user pick a date and a time with seconds, shows the logged-in user name, toggles a
 * Bluetooth reader service and offers logout. The pending choice is held in the `cal` field and
 * the `datePicked`/`timePicked` flags. The back press and `onDestroy` copy the picked values into
 * the "PREFERENCES" shared preferences, and the back press also returns the combined epoch millis
 * to the caller. `onCreate` restores the display first from those preferences, then from the saved
 * instance bundle, then falls back to today. Turning the switch on may route through the system
 * Bluetooth-enable request; its answer arrives in `onActivityResult`. Start and stop are guarded
 * by the `SingletonBluetoothServiceManager.isBluetoothServiceRunning` flag.
 */
package net.sollero.enduscan.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.activity_setting.*
import net.sollero.enduscan.R
import net.sollero.enduscan.network.BluetoothService
import net.sollero.enduscan.utils.SingletonBluetoothServiceManager
import net.sollero.enduscan.utils.Utils

class SettingActivity : AppCompatActivity() {

    /**
     * Written from the switch in `onCreate` and not read anywhere in this class.
     */
    private var switchState: Boolean = false
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Set only by a confirmed pick in this session and cleared by reset. The persisting code in
     * the back press and `onDestroy` writes the date or time only when its flag is set.
     */
    private var datePicked = false
    private var timePicked = false
    /**
     * Holds the pending date-time built from the pickers. It starts at the current moment, so any
     * field the user never picks keeps that value. For example, picking only a date keeps the
     * hour, minute and second from when the screen opened.
     */
    private lateinit var cal: Calendar

    private lateinit var sharedpreferences: SharedPreferences

    companion object {
        const val RETURN_EXIT = "RETURN_EXIT"
        private const val TAG = "SettingActivity"
        /**
         * Bundle keys for the shown date and time text across recreation; these are separate from
         * the preference keys.
         */
        private const val DATE_STATE_KEY = "DATE_STATE_KEY"
        private const val TIME_STATE_KEY = "TIME_STATE_KEY"
        const val RETURN_DATETIME_LONG = "RETURN_DATETIME_LONG"
        /**
         * Request code matched in `onActivityResult` to recognise the answer to the
         * Bluetooth-enable prompt.
         */
        private const val REQUEST_ENABLE_BT: Int = 3
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        // Check if bluetooth is supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(applicationContext, R.string.bluetooth_not_supported, Toast.LENGTH_LONG).show()
            finish()
        }

        switchState = switchBluetooth.isChecked


        // `d` is today's date as text, fixed when the screen is created. The date listener
        // compares against it and it is the fallback display value.
        val c = Calendar.getInstance()
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY)
        val d = format.format(c.time)


        sharedpreferences = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE)

        val user = sharedpreferences.getString("USERNAME", "")

        tv_user.text = user

        // Order of precedence: a persisted date wins, then the bundle value, then today.
        if (sharedpreferences.contains("DATE_SET")) {
            tv_date.text = sharedpreferences.getString("DATE_SET", "")
        } else {
            tv_date.text = savedInstanceState?.getString(DATE_STATE_KEY) ?: d

        }
        if (sharedpreferences.contains("TIME_SET")) {
            tv_time.text = sharedpreferences.getString("TIME_SET", "")
            tv_time.visibility = View.VISIBLE
            tc.visibility = View.GONE
        } else {
            // With a null bundle, `isNullOrEmpty` is true, so the time view stays hidden and the
            // `tc` view remains shown.
            if (!savedInstanceState?.getString(TIME_STATE_KEY).isNullOrEmpty()) {
                tv_time.text = savedInstanceState?.getString(TIME_STATE_KEY) ?: ""
                tv_time.visibility = View.VISIBLE
                tc.visibility = View.GONE
            }

        }

        // Reset is offered whenever either value is already persisted.
        if (sharedpreferences.contains("TIME_SET")) {
            bt_reset.visibility = View.VISIBLE
        } else {
            if (sharedpreferences.contains("DATE_SET")) {
                bt_reset.visibility = View.VISIBLE
            }
        }

        if (sharedpreferences.contains("SWITCHSTATE")) {

            switchBluetooth.isChecked = sharedpreferences.getBoolean("SWITCHSTATE", false)
            switchState = switchBluetooth.isChecked
        }

        // `cal` is not rebuilt from the stored DATE_SET or TIME_SET. A new pick therefore starts
        // from the current moment, not from the saved choice.
        cal = Calendar.getInstance()

        val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, monthOfYear)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY)
            tv_date.text = sdf.format(cal.time)
            // Reset is shown only when the picked date differs from today's string, but
            // `datePicked` is set either way. Picking today therefore still persists on back.
            if ((d != tv_date.text)) {
                bt_reset.visibility = View.VISIBLE
            }
            datePicked = true
        }

        bt_date.setOnClickListener {
            DatePickerDialog(this@SettingActivity, dateSetListener,
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)).show()
        }

        bt_time.setOnClickListener {
            createTimeDialog(cal)

            // `show()` does not block, so this check sees the time text from before the dialog
            // opened. The OK handler in `createTimeDialog` updates these views itself after a
            // valid entry.
            if (tv_time.text?.isNotEmpty() == true) {
                tc.visibility = View.GONE
                tv_time.visibility = View.VISIBLE
                bt_reset.visibility = View.VISIBLE
            }
        }

        // Reset puts the date back to today and hides the time. It also clears both picked flags,
        // the picked date and time and the persisted values, so nothing is written again on back
        // or destroy.
        bt_reset.setOnClickListener {
            tc.visibility = View.VISIBLE
            tv_time.visibility = View.GONE
            tv_time.text = ""
            val f = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY)
            // Uses `c` from `onCreate`, so the date goes back to the day the screen was opened.
            tv_date.text = f.format(c.time)
            // A fresh `cal` drops any picked date and time from the pending value.
            cal = Calendar.getInstance()

            bt_reset.visibility = View.GONE
            datePicked = false
            timePicked = false

            val editor = sharedpreferences.edit()
            editor.remove("TIME_SET")
            editor.remove("DATE_SET")
            editor.remove("DATETIME_SETTING")
            editor.apply()
        }


        switchBluetooth.setOnCheckedChangeListener { _, isChecked ->

            val i = Intent(this, BluetoothService::class.java)

            if (isChecked) {
                // Ask to turn bluetooth on if it is disabled
                if (!mBluetoothAdapter!!.isEnabled) {
                    val enableBTIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT)
                } else {
                    // check if service is already running
                    if (!SingletonBluetoothServiceManager.isBluetoothServiceRunning) {
                        SingletonBluetoothServiceManager.isBluetoothServiceRunning = true
                        startService(i)
                        // BARCODE_RECEIVER_EXIT is set as a marker while the reader is turned off
                        // and removed when the service starts.
                        sharedpreferences.edit().remove("BARCODE_RECEIVER_EXIT").apply()
                        Toast.makeText(this, R.string.bluetooth_reader_enable, Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                // Check if service is running before stopping it
                if (SingletonBluetoothServiceManager.isBluetoothServiceRunning) {
                    SingletonBluetoothServiceManager.isBluetoothServiceRunning = false
                    stopService(i)
                    sharedpreferences.edit().putString("BARCODE_RECEIVER_EXIT", "BARCODE_RECEIVER_EXIT").apply()
                    Toast.makeText(this, R.string.bluetooth_reader_disable, Toast.LENGTH_SHORT).show()
                }
            }

        }

        bt_logout.setOnClickListener {
            Utils.appLogout(this, sharedpreferences)
        }
    }

    /**
     * Prefills three fields with the hour, minute and second of `previousTime`. On a valid OK it
     * writes them into the `cal` field, not into `previousTime`; when called from the time button
     * both are the same object. The milliseconds are also zeroed.
     */
    private fun createTimeDialog(previousTime: Calendar) {

        var isValid: Boolean
        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.timepickerseconds_item, null)

        val etHours: EditText = dialogView.findViewById(R.id.et_hours)
        val etMinutes: EditText = dialogView.findViewById(R.id.et_minutes)
        val etSeconds: EditText = dialogView.findViewById(R.id.et_seconds)

        val previousHour: Int = previousTime.get(Calendar.HOUR_OF_DAY)
        val previousMinute: Int = previousTime.get(Calendar.MINUTE)
        val previousSecond: Int = previousTime.get(Calendar.SECOND)

        // Values below 10 go through the `formatted_*` string resources; larger values are shown
        // as plain numbers.
        if (previousHour < 10) {
            etHours.setText(getString(R.string.formatted_hour, previousHour))
        } else {
            etHours.setText(previousHour.toString())
        }
        if (previousMinute < 10) {
            etMinutes.setText(getString(R.string.formatted_min, previousMinute))
        } else {
            etMinutes.setText(previousMinute.toString())
        }
        if (previousSecond < 10) {
            etSeconds.setText(getString(R.string.formatted_sec, previousSecond))
        } else {
            etSeconds.setText(previousSecond.toString())
        }

        // Returning false leaves the keyboard's default handling of the action in place after
        // moving focus.
        etHours.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_DONE -> {
                    etMinutes.requestFocus()
                }
            }
            false
        }


        etMinutes.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_DONE -> {
                    etSeconds.requestFocus()
                }
            }
            false
        }

        // Not cancelable: back or an outside tap does not close the dialog, only Cancel or a valid
        // OK. The empty OK handler only creates the button.
        builder.setView(dialogView).setCancelable(false).setNegativeButton(R.string.cancel) { dialogInterface, _ -> dialogInterface.cancel() }.setPositiveButton(R.string.ok) { _, _ ->
        }

        val timeDialog: AlertDialog = builder.create()
        timeDialog.show()
        // `getButton` is used after `show()`. Replacing the button's click listener keeps the
        // dialog open on invalid input, since the default click would dismiss it.
        val positiveButton: Button = timeDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.setOnClickListener {
            // An empty field shows the error row and keeps the dialog open.
            if ((etHours.text.isNotEmpty() && etMinutes.text.isNotEmpty() && etSeconds.text.isNotEmpty())) {
                val hours = etHours.text.toString().toInt()
                val minutes = etMinutes.text.toString().toInt()
                val seconds = etSeconds.text.toString().toInt()
                // The accepted range is 0-23 hours and 0-59 minutes and seconds. For example,
                // 24:00:00 shows the error, while 23:59:59 is accepted.
                if ((hours > 23 || hours < 0) || (minutes < 0 || minutes > 59) || (seconds > 59 || seconds < 0)) {

                    isValid = false
                    dialogView.findViewById<LinearLayout>(R.id.layout_error_validate_label).visibility = View.VISIBLE

                } else {
                    isValid = true
                    dialogView.findViewById<LinearLayout>(R.id.layout_error_validate_label).visibility = View.GONE
                }
                if (isValid) {
                    cal.set(Calendar.HOUR_OF_DAY, hours)
                    cal.set(Calendar.MINUTE, minutes)
                    cal.set(Calendar.SECOND, seconds)
                    cal.set(Calendar.MILLISECOND, 0)
                    // With hours 7, minutes 5 and seconds 9, this shows "07:05:09".
                    val sdf = SimpleDateFormat("HH:mm:ss", Locale.ITALIAN)
                    tv_time.text = sdf.format(cal.time)
                    Log.i(TAG, tv_time.text.toString())
                    timePicked = true
                    tc.visibility = View.GONE
                    tv_time.visibility = View.VISIBLE
                    bt_reset.visibility = View.VISIBLE
                    timeDialog.cancel()
                }
            } else {
                dialogView.findViewById<LinearLayout>(R.id.layout_error_validate_label).visibility = View.VISIBLE
            }

        }
        // The Next or Done key on the seconds field hides the keyboard and clicks OK, running the
        // same validation.
        etSeconds.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_DONE -> {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(etSeconds.windowToken, 0)
                    positiveButton.performClick()
                }
            }
            false
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // if request is right leave the bluetoothService start
        if (requestCode == REQUEST_ENABLE_BT) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    if (!SingletonBluetoothServiceManager.isBluetoothServiceRunning) {
                        SingletonBluetoothServiceManager.isBluetoothServiceRunning = true
                        startService(Intent(this, BluetoothService::class.java))
                        Toast.makeText(this, R.string.bluetooth_reader_enable, Toast.LENGTH_SHORT).show()
                    }
                }
                else -> {
                    // Unchecking the switch runs its change listener, which stops the service only
                    // if the shared flag says it is running.
                    Toast.makeText(this, R.string.bluetooth_mandatory, Toast.LENGTH_SHORT).show()
                    switchBluetooth.isChecked = false
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)

    }

    override fun onBackPressed() {
        val editor = sharedpreferences.edit()

        // If both date and time were picked, DATETIME_SETTING is written twice with the same
        // value. `cal` already combines the picked date with the picked time; for example, a
        // picked date with 14:30:00 gives that day at 14:30:00.000.
        if (datePicked) {
            if (tv_date.text?.isNotEmpty() == true) {
                editor.putString("DATE_SET", tv_date.text.toString())
                editor.putLong("DATETIME_SETTING", cal.timeInMillis)
            }
        }
        if (timePicked) {
            if (tv_time.text?.isNotEmpty() == true) {
                editor.putString("TIME_SET", tv_time.text.toString())
                editor.putLong("DATETIME_SETTING", cal.timeInMillis)
            }
        }

        // The switch state is persisted only here, not in `onDestroy`.
        editor.putBoolean("SWITCHSTATE", switchBluetooth.isChecked)
        editor.apply()

        val returnIntent = Intent()

        // The caller gets RETURN_DATETIME_LONG only when something was picked in this session;
        // otherwise the result is OK with no extra.
        if (datePicked || timePicked) {
            returnIntent.putExtra(RETURN_DATETIME_LONG, cal.timeInMillis)
        }

        setResult(Activity.RESULT_OK, returnIntent)
        finish()
        super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {

        outState.putString(DATE_STATE_KEY, tv_date.text.toString())
        outState.putString(TIME_STATE_KEY, tv_time.text.toString())
        super.onSaveInstanceState(outState)
    }

    /**
     * This runs after `onCreate`, so the bundle text replaces the text chosen there, including
     * values loaded from preferences.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        tv_date.text = savedInstanceState.getString(DATE_STATE_KEY)
        tv_time.text = savedInstanceState.getString(TIME_STATE_KEY)

    }

    /**
     * Repeats the date and time writes from the back press so a pick survives when the activity
     * ends without one. It does not store the switch state or set a result. After a reset both
     * flags are false, so nothing is written.
     */
    override fun onDestroy() {
        val editor = sharedpreferences.edit()

        if (datePicked) {
            if (tv_date.text?.isNotEmpty() == true) {
                editor.putString("DATE_SET", tv_date.text.toString())
                editor.putLong("DATETIME_SETTING", cal.timeInMillis)
            }
        }

        if (timePicked) {
            if (tv_time.text?.isNotEmpty() == true) {
                editor.putString("TIME_SET", tv_time.text.toString())
                editor.putLong("DATETIME_SETTING", cal.timeInMillis)
            }
        }


        editor.apply()
        super.onDestroy()
    }


}
