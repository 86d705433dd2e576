/*
 * Shows a list of passage scans in a RecyclerView, merging unsynced local rows with rows already
 * on the server, and lets the user edit a row's bib or time or delete the row. The list passes
 * through orderScans, which drops repeated ids and orders rows newest first. That happens at
 * construction, on each new view holder and in refreshLocal. Edits build a copy of the scan marked
 * as modified and hand it, with this adapter, to Utils. Deletes go to the local table, or for
 * server rows through NetworkManager and then the server table. A writable database is opened in
 * onCreateViewHolder and kept in a companion field shared by every instance.
 */
package net.sollero.enduscan.adapter

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import net.sollero.enduscan.R
import net.sollero.enduscan.database.EnduDBHelper
import net.sollero.enduscan.database.TScansLocal
import net.sollero.enduscan.database.TScansServer
import net.sollero.enduscan.model.ScanResponse
import net.sollero.enduscan.network.NetworkManager
import net.sollero.enduscan.utils.BarcodeEditText
import net.sollero.enduscan.utils.Utils

/**
 * scans holds the rows shown. context is replaced by the parent's context whenever a view holder
 * is created, so dialogs use the hosting window.
 */
class ScansAdapter (var context: Context, private var scans: ArrayList<ScanResponse>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), Serializable {
    companion object {
        /**
         * Tag used for every log line in this adapter.
         */
        private val TAG = ScansAdapter::class.java.simpleName
        /**
         * Shared by all adapters and set only in onCreateViewHolder. While it is null, every
         * db?.let block below does nothing, so saves, time edits and deletes are skipped.
         */
        private var db: SQLiteDatabase? = null
    }

    // The rows are ordered before the list reports its size, so ordering never shrinks a list
    // that is already being laid out.
    init {
        orderScans()
    }

    /**
     * Holds one row's views. scan is set on each bind before any listener that reads it is
     * attached.
     */
    class ScanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val times: TextView = itemView.findViewById(R.id.tv_chronometer_list_item)
        val nPassage: TextView = itemView.findViewById(R.id.tv_id_list_item)
        val raceBib: EditText = itemView.findViewById<BarcodeEditText>(R.id.et_race_bib_listitem)
        val row: LinearLayoutCompat = itemView.findViewById(R.id.layout_list_item)
        val isSent: TextView = itemView.findViewById(R.id.tv_sent_item)
        lateinit var scan: ScanResponse
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Using the parent's context lets dialogs and the activity cast in createTimeDialog run in
        // the hosting window.
        context = parent.context
        // A new helper and writable database are opened for each view holder, and the companion
        // keeps only the latest one.
        db = EnduDBHelper(context).writableDatabase

        // Ordinamento delle scans
        orderScans()

        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.list_item_chronometer, parent, false)

        return ScanViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ScanViewHolder) {
            // position is captured by the time, long-click and delete listeners below, so they
            // read whatever row is at that index when they fire.
            holder.scan = scans[position]
            // The stored dateTime is UTC. The row shows it as local time, and createDateDialog
            // later parses this displayed text.
            holder.times.text = Utils.getUTC2Local(holder.scan.dateTime)
            // gestione input data e ora
            holder.times.setOnClickListener {
                createDateDialog(holder, holder.times.text.toString(), position)
            }
            // The sent marker is visible only for rows not from the server, which are the rows
            // still waiting to sync.
            holder.isSent.visibility = if (holder.scan.fromServer) View.INVISIBLE else View.VISIBLE
            // indexOf returns the first equal element, so for a unique row this is position + 1.
            // The newest row is numbered 1.
            holder.nPassage.text = (scans.indexOf(holder.scan) + 1).toString()
            holder.raceBib.setText(holder.scan.bib)

            // Both branches set every colour, so a recycled holder does not keep the previous
            // row's red or grey.
            if (holder.scan.bib.isNullOrEmpty()) {
                prepareRowNoBib(holder)
            } else {
                prepareRow(holder)
            }

            // Hides the keyboard on every focus change, whether the field gains or loses focus.
            holder.raceBib.onFocusChangeListener =
                View.OnFocusChangeListener { _: View, _: Boolean ->
                    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(holder.raceBib.windowToken, 0)
                }

            holder.raceBib.setOnEditorActionListener (object: TextView.OnEditorActionListener  {
                override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
                    // A null stored bib compares as an empty string.
                    val currentBib = holder.scan.bib ?: ""
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        // Saves only a non-empty bib that differs from the stored one, and
                        // marks the copy as modified. A row with no stored bib compares as
                        // empty, so a bib can be given to it.
                        if(holder.raceBib.text?.isNotEmpty()!! && holder.raceBib.text.toString() != currentBib) {
                            val newBib = holder.raceBib.text.toString()
                            // Only the bib changes. fromServer is kept and the last argument is
                            // set to true.
                            val updatedResponse = ScanResponse(
                                holder.scan.id,
                                holder.scan.editionId,
                                holder.scan.locationId,
                                holder.scan.operatorId,
                                newBib, holder.scan.dateTime,
                                holder.scan.fromServer, true
                            )
                            db?.let {
                                Utils.saveScan( context, it, updatedResponse, this@ScansAdapter)
                            }
                        }
                    }
                    // Returning false leaves the IME action to its default handling, such as
                    // moving focus on NEXT.
                    return false
                }
            } )

            holder.row.setOnLongClickListener {
                // deleteRow reads scans[position] with the position bound here.
                deleteRow(context, position)
                // Returning true consumes the long click, so no plain click follows.
                return@setOnLongClickListener true
            }
        }
    }

    /**
     * Counts the ordered list, so a server copy replaced by a local copy with the same id is not
     * counted.
     */
    override fun getItemCount(): Int = scans.size

    /**
     * Returns the live list. orderScans replaces it with a new one, so a reference kept across a
     * reorder no longer matches what is shown.
     */
    fun getList(): ArrayList<ScanResponse> {
        return scans
    }

    /**
     * Removes duplicate ids and orders rows by dateTime, newest first. When a local and a server
     * copy share an id, the local (unsynced) copy is kept over the server one. Each copy's id is
     * recorded under its own dateTime, and the dropped copy's id is removed from its dateTime
     * entry, so the other rows at that time stay. A null id throws on the !!.
     */
    fun orderScans() {
        // map keeps one scan per id. dateMap lists the ids seen for each dateTime string, in input
        // order.
        val map = HashMap<Long, ScanResponse>()
        val dateMap = HashMap<String, ArrayList<Long>>()
        for(scan in scans) {
            if(dateMap.containsKey(scan.dateTime))
                dateMap[scan.dateTime]?.add(scan.id!!)
            else
                dateMap[scan.dateTime] = arrayListOf(scan.id!!)
            if(map.containsKey(scan.id)) {
                val oldScan = map[scan.id]
                if(oldScan != null) {
                    if (oldScan.fromServer) {
                        if(!scan.fromServer) {
                            map[scan.id!!] = scan
                            dateMap[oldScan.dateTime]?.remove(oldScan.id!!)
                        }
                    } else {
                        if(scan.fromServer) {
                            map[scan.id!!] = oldScan
                            dateMap[scan.dateTime]?.remove(scan.id!!)
                        }
                    }
                }
            } else {
                map[scan.id!!] = scan
            }
        }
        // Keys are compared as strings, so newest-first depends on every dateTime sharing one
        // fixed-width format. For example, '…T10:00:00Z' sorts after '…T09:00:00Z', so it comes
        // first once the keys are reversed.
        val sortedDateMap = dateMap.toSortedMap()
        val list = ArrayList<ScanResponse>()
        for(date in sortedDateMap.keys.reversed()) {
            val dateIds = sortedDateMap[date]
            if (dateIds != null) {
                // Within one dateTime, ids keep the order in which they were met in the input.
                for (id in dateIds) {
                    if (map.keys.contains(id))
                        map[id]?.let { list.add(it) }
                }
            }
        }
        // The field now points at a new list, and the list given to the constructor is left as it
        // was.
        scans = list
    }

    /**
     * Returns the index of the first row whose id equals scanId, or null if there is none. A null
     * scanId matches a row with a null id.
     */
    fun find(scanId: Long?) : Int? {
        for (scan in scans) {
            if (scan.id == scanId)
                return scans.indexOf(scan)
        }
        return null
    }

    fun refreshLocal(db: SQLiteDatabase, editionId: Long, locationId: Long, operatorId: Long) {
        this.scans.clear()
        // Local unsynced rows are added before server rows, so at the same dateTime they are
        // listed first.
        this.scans.addAll(TScansLocal().getScansUnsync(db, editionId, locationId, operatorId))
        this.scans.addAll(TScansServer().getScans(db, editionId, locationId, operatorId))
        orderScans()
        // A full refresh is signalled because ordering can move and drop rows.
        notifyDataSetChanged()
    }

    /**
     * The sync button's visibility: VISIBLE if any row is still unsent, GONE if the list is empty
     * or every row came from the server.
     */
    fun syncButtonVisibility() : Int {
        for (scan in scans) {
            if (!scan.fromServer)
                return View.VISIBLE
        }
        return View.GONE
    }

    private fun prepareRowNoBib(holder: ScanViewHolder) {
        // Red marks a row still waiting for a bib: its text, hint, underline tint, time and
        // number.
        val red = ContextCompat.getColor(context, R.color.redLight)
        holder.raceBib.setTextColor(red)
        holder.raceBib.setHintTextColor(red)
        val redColorStateList = ColorStateList.valueOf(red)
        ViewCompat.setBackgroundTintList(holder.raceBib, redColorStateList)
        holder.raceBib.foregroundTintList = redColorStateList
        holder.times.setTextColor(red)
        holder.nPassage.setTextColor(red)
    }

    private fun prepareRow(holder: ScanViewHolder) {
        // Grey gives a row that has a bib its normal look, undoing any red left on a recycled
        // holder.
        val grey = ContextCompat.getColor(context, R.color.greyNormal)
        holder.raceBib.setTextColor(grey)
        holder.raceBib.setHintTextColor(grey)
        val greyColorStateList = ColorStateList.valueOf(grey)
        ViewCompat.setBackgroundTintList(holder.raceBib, greyColorStateList)
        holder.raceBib.foregroundTintList = greyColorStateList
        holder.times.setTextColor(grey)
        holder.nPassage.setTextColor(grey)
    }

    private fun createDateDialog(holder: ScanViewHolder, datetime: String, position: Int) {
        Log.i(TAG, "LOCAL:$datetime")
        // The pattern must match the text produced by Utils.getUTC2Local. DateFormat.parse throws
        // if the text does not begin in this form.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val date: Date? = formatter.parse(datetime)
        if(date != null) {
            // The Calendar keeps the old time of day, which createTimeDialog uses to prefill
            // hours, minutes and seconds.
            val mCurrentDate = Calendar.getInstance()
            mCurrentDate.time = date
            val year: Int = mCurrentDate.get(Calendar.YEAR)
            // Calendar months start at 0, and DatePickerDialog takes and returns the same 0-based
            // month, so no shift is needed.
            val month: Int = mCurrentDate.get(Calendar.MONTH)
            val day: Int = mCurrentDate.get(Calendar.DAY_OF_MONTH)
            val datePicker = DatePickerDialog(
                context,
                object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(
                        view: DatePicker, selectedyear: Int,
                        selectedmonth: Int, selectedday: Int
                    ) {
                        mCurrentDate[Calendar.YEAR] = selectedyear
                        mCurrentDate[Calendar.MONTH] = selectedmonth
                        mCurrentDate[Calendar.DAY_OF_MONTH] = selectedday
                        createTimeDialog(holder, mCurrentDate, position)
                    }
                }, year, month, day
            )
            // Not cancelable, so the dialog closes only through its buttons.
            datePicker.setCancelable(false)
            datePicker.setTitle(R.string.select_date)
            datePicker.show()
        }
    }

    private fun createTimeDialog(holder: ScanViewHolder, previousTime: Calendar, position: Int) {
        var validate: Boolean

        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        // Requires context to be an AppCompatActivity. onCreateViewHolder sets it from the
        // RecyclerView's parent.
        val inflater = (context as AppCompatActivity).layoutInflater
        val dialog_layout = inflater.inflate(R.layout.timepickerseconds_item, null)
        val hoursET: EditText = dialog_layout.findViewById(R.id.et_hours)
        val minutesET: EditText = dialog_layout.findViewById(R.id.et_minutes)
        val secondsET: EditText = dialog_layout.findViewById(R.id.et_seconds)

        val hours = previousTime.get(Calendar.HOUR_OF_DAY)
        val minutes = previousTime.get(Calendar.MINUTE)
        val seconds = previousTime.get(Calendar.SECOND)

        // Pads each field to two digits; for example, 7 becomes '07'.
        if(hours < 10) {
            hoursET.setText("0$hours")
        } else {
            hoursET.setText(hours.toString())
        }

        if(minutes < 10) {
            minutesET.setText("0$minutes")
        } else {
            minutesET.setText(minutes.toString())
        }

        if(seconds < 10) {
            secondsET.setText("0$seconds")
        } else {
            secondsET.setText(seconds.toString())
        }

        // Done or Next moves from hours to minutes, and the next listener moves from minutes to
        // seconds.
        hoursET.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)
                minutesET.requestFocus()
            return@setOnEditorActionListener false
        }

        minutesET.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)
                secondsET.requestFocus()
            return@setOnEditorActionListener false
        }

        builder
            .setView(dialog_layout)
            .setCancelable(false)
            .setNegativeButton(
                R.string.cancel,
                DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.cancel() })
            .setPositiveButton(
                R.string.ok,
                DialogInterface.OnClickListener { _, _ -> /* replaced by the click listener set after show() */ })

        val alert = builder.create()
        alert.show()

        // The positive button exists only after show(). A listener set on it here replaces the
        // builder's one, so the dialog stays open when input is rejected.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val hoursText =
                dialog_layout.findViewById<EditText>(R.id.et_hours).text.toString()
            val minutesText =
                dialog_layout.findViewById<EditText>(R.id.et_minutes).text.toString()
            val secondsText =
                dialog_layout.findViewById<EditText>(R.id.et_seconds).text.toString()

            // Any empty field shows the error row and leaves the dialog open.
            if (hoursText.isEmpty() || minutesText.isEmpty() || secondsText.isEmpty()) {
                dialog_layout.findViewById<LinearLayout>(R.id.layout_error_validate_label).visibility =
                    View.VISIBLE
            }
            else {
                val mHours = hoursText.toInt()
                val mMinute = minutesText.toInt()
                val mSeconds = secondsText.toInt()

                // Accepted ranges are 0–23 for hours and 0–59 for minutes and seconds; for
                // example, 24:00:00 shows the error.
                if (mHours > 23 || mHours < 0 || mMinute < 0 || mMinute > 59 || mSeconds > 59 || mSeconds < 0) {
                    validate = false
                    dialog_layout.findViewById<LinearLayout>(R.id.layout_error_validate_label).visibility =
                        View.VISIBLE
                }
                else {
                    validate = true
                    dialog_layout.findViewById<LinearLayout>(R.id.layout_error_validate_label).visibility =
                        View.GONE
                }

                if (validate) {
                    dialog_layout.findViewById<LinearLayout>(R.id.layout_error_validate_label).visibility =
                        View.GONE
                    previousTime[Calendar.HOUR_OF_DAY] = mHours
                    previousTime[Calendar.MINUTE] = mMinute
                    previousTime[Calendar.SECOND] = mSeconds
                    // Milliseconds are cleared so the stored time is in whole seconds.
                    previousTime[Calendar.MILLISECOND] = 0
                    val date = previousTime.time
                    val local2UTC = Utils.getLocal2UTC(date)
                    Log.i(TAG, "UTC:$local2UTC")
                    // Replacing the space with 'T' and adding 'Z' gives the form kept in dateTime;
                    // for example, '… 08:05:00' becomes '…T08:05:00Z'.
                    val isoUtc = local2UTC.replace(" ", "T") + "Z"
                    // The row text is updated here rather than waiting for a rebind.
                    holder.times.text = Utils.getUTC2Local(isoUtc)
                    // The row is read now, using the position captured at bind time.
                    val scan = scans[position]
                    // As with a bib edit, the copy is marked as modified so that it replaces the
                    // passage. Only the dateTime changes.
                    val updatedResponse = ScanResponse(scan.id, scan.editionId, scan.locationId, scan.operatorId, scan.bib, isoUtc, scan.fromServer, true)
                    // The dialog closes only when the database is open. With db null it stays open
                    // and nothing is sent.
                    db?.let {
                        Utils.sendScan( context, it, updatedResponse, this@ScansAdapter)
                        alert.cancel()
                    }
                }
            }
        }

        secondsET.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT){
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(secondsET.windowToken, 0)
                // Done or Next on seconds hides the keyboard and runs the same check as pressing
                // OK.
                alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            return@setOnEditorActionListener false
        }
    }

    private fun deleteRow(context: Context, position: Int) {
        val scan = scans[position]
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.error_message_title)
        builder.setMessage(R.string.msg_delete)
        // add the buttons
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.ok, { dialogInterface, _ ->
            if (!scan.fromServer) {
                // Unsynced rows exist only in the local table, so no network call is made.
                Log.i(TAG, "Rimuovo riga non sincronizzata")
                db?.let {
                    TScansLocal().delete(it, scan.id)
                    // The scan taken when the dialog opened is removed, wherever the list has
                    // moved it since.
                    getList().remove(scan)
                    notifyDataSetChanged()

                    Toast.makeText(context, R.string.item_deleted, Toast.LENGTH_SHORT).show()
                }

            } else {
                Log.i(TAG, "Rimuovo riga sincronizzata")
                // Server rows need the network. Without it only a no-connection message is shown,
                // and nothing is deleted.
                if (Utils.isNetworkAvailable(context)) {
                    NetworkManager(context).deleteScan(scan.id!!, {
                        // Only the exact reply "OK" removes the server-table row and the list
                        // entry. Any other reply leaves both in place.
                        if (it.equals("OK")) {
                            db?.let {
                                TScansServer().delete(it, scan.id)
                                getList().remove(scan)
                                notifyDataSetChanged()

                                Toast.makeText(context, R.string.item_deleted, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }, { msg ->
                        Log.d(TAG, "Messaggio di errore: $msg")
                        Log.d(TAG, "Errore nella chiamata delete")
                        // The failure callback shows the message in a dialog, and the row stays in
                        // the list and the table.
                        val builder = AlertDialog.Builder(context)
                        builder.setTitle(R.string.error_message_title)
                        builder.setMessage(msg)
                        builder.setPositiveButton(R.string.ok, { dialogInterface, i -> })
                        builder.create().show()
                    })
                } else {
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle(R.string.error_message_title)
                    builder.setMessage(R.string.no_connection)
                    builder.setPositiveButton(R.string.ok, { dialogInterface, i -> })
                    builder.create().show()
                }
            }
            // The confirmation closes as soon as the delete is started. The network callbacks
            // update the list afterwards.
            dialogInterface.cancel()
        })
        builder.setNegativeButton(R.string.cancel, { dialogInterface, _ -> dialogInterface.dismiss() })
        builder.create().show()
    }
}
