/*
 * Lists scans for one edition and location and lets the user narrow the list by bib number.
 * onCreate reads the edition, location and operator ids from the intent extras, opens a writable
 * database and fills the list through prepareData, which joins rows from TScansServer and
 * TScansLocal. A search starts from the button or from the keyboard's done or next action. It
 * queries both tables by bib and passes the two cursors to prepareResults, which builds
 * ScanResponse items with true for server rows and false for local rows. Emptying the text field
 * brings back the full list through prepareData.
 */
package net.sollero.enduscan.activity

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_search.*
import net.sollero.enduscan.R
import net.sollero.enduscan.adapter.SearchScanAdapter
import net.sollero.enduscan.database.EnduDBHelper
import net.sollero.enduscan.database.TScansLocal
import net.sollero.enduscan.database.TScansServer
import net.sollero.enduscan.model.ScanResponse
import net.sollero.enduscan.utils.Utils

class SearchActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var db: SQLiteDatabase
    private lateinit var adapter: SearchScanAdapter

    private lateinit var server: TScansServer
    private lateinit var local: TScansLocal

    /**
     * Each id stays 0 when its key is missing from the extras, because getLong returns 0 for an
     * absent key.
     */
    private var editionId: Long = 0
    private var locationId: Long = 0
    private var operatorId: Long = 0

    private lateinit var locationName: String
    private lateinit var editionName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        db = EnduDBHelper(this).writableDatabase
        server = TScansServer()
        local = TScansLocal()
        // With no extras, onCreate returns here, so no listener is attached and the list is never
        // filled.
        val bundle = this.intent.extras ?: return
        editionName = bundle.getString("EDITION_NAME") ?: ""
        locationName = bundle.getString("LOCATION_NAME") ?: ""
        // The edition id comes from the "EVENT_ID" key, while its name comes from "EDITION_NAME".
        editionId = bundle.getLong("EVENT_ID")
        locationId = bundle.getLong("LOCATION_ID")
        operatorId = bundle.getLong("OPERATOR_ID")
        bt_search_race.setOnClickListener(this)
        tv_event_name.text = editionName
        tv_position_name.text = locationName
        rv_search.layoutManager = LinearLayoutManager(this@SearchActivity)
        prepareData()

        // The listener ignores both arguments, so the keyboard is hidden when the field gains
        // focus and also when it loses focus.
        et_race_bib_tofind.onFocusChangeListener = View.OnFocusChangeListener { _, _ ->
            //Hide keyboard
            val imm: InputMethodManager = this@SearchActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(et_race_bib_tofind.windowToken, 0)
        }

        // IME "done" or "next" triggers the search
        et_race_bib_tofind.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            Log.i(TAG, "$actionId")
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                // Clearing focus fires the focus listener above, which hides the keyboard.
                // performClick then runs the same path as tapping the search button.
                this.currentFocus?.clearFocus()
                bt_search_race.performClick()
            }
            // Returning false leaves the action unconsumed, so the editor's default handling for
            // the action still runs.
            false
        }

        et_race_bib_tofind.addTextChangedListener(textWatcher)

    }


    /**
     * As a property initializer, this watcher exists before onCreate attaches it at the end of
     * setup.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        // Only an emptied field reloads the full list. Typing alone never searches, so filtering
        // happens only on a submitted search.
        override fun afterTextChanged(s: Editable?) {
            if (et_race_bib_tofind.text.toString() == "")
                prepareData()
        }
    }


    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.bt_search_race -> {
                // Only an empty field is rejected. Text made only of spaces passes and is searched
                // as typed.
                if (et_race_bib_tofind.text.isNullOrEmpty()) {
                    Toast.makeText(this@SearchActivity, R.string.error_search, Toast.LENGTH_SHORT).show()
                } else {
                    //Hide keyboard
                    val imm: InputMethodManager =
                            this@SearchActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(et_race_bib_tofind.windowToken, 0)
                    // Both queries below run synchronously on this thread, so the bar is shown and
                    // hidden within the same call.
                    pb_search_bib.visibility = View.VISIBLE

                    //Get bib
                    val bib = et_race_bib_tofind.text.toString()

                    //Search bib matches
                    val syncMatches = server.findBibCaseInsensitive(db, bib)
                    // The local query is limited to this edition and location. The server query
                    // gets only the database and the bib.
                    val localMatches = local.findBibCaseInsensitive(db, bib, editionId, locationId)
                    Log.i(TAG, "${localMatches.count}")

                    //If there is data
                    if (!(syncMatches.count <= 0 && localMatches.count <= 0)) {
                        prepareResults(syncMatches, localMatches)
                        pb_search_bib.visibility = View.GONE
                    } else {
                        pb_search_bib.visibility = View.GONE
                        Utils.openNoMatchingBibDialog(this)
                    }
                    // The cursors are closed only here, after prepareResults has already iterated
                    // them.
                    syncMatches.close()
                    localMatches.close()
                }
            }
        }
    }

    private fun prepareResults(syncMatches: Cursor, localMatches: Cursor) {
        val items = arrayListOf<ScanResponse>()

        if (syncMatches.count > 0) {
            // Each cursor starts before its first row, so moveToNext visits every row exactly
            // once.
            while (syncMatches.moveToNext()) {

                // Server rows take their id from ID_SERVER and local rows from ID_LOCAL. The last
                // ScanResponse argument records which table a row came from.
                val id = syncMatches.getLong(syncMatches.getColumnIndex("ID_SERVER"))
                val edition = syncMatches.getLong(syncMatches.getColumnIndex("EDITION_ID"))
                val location = syncMatches.getLong(syncMatches.getColumnIndex("LOCATION_ID"))
                val operator = syncMatches.getLong(syncMatches.getColumnIndex("OPERATOR_ID"))
                val bibNumber = syncMatches.getString(syncMatches.getColumnIndex("BIB"))
                val date = syncMatches.getString(syncMatches.getColumnIndex("DATETIME"))
                items.add(ScanResponse(id, edition, location, operator, bibNumber, date, true))
            }
        }

        if (localMatches.count > 0) {
            while (localMatches.moveToNext()) {

                val id = localMatches.getLong(localMatches.getColumnIndex("ID_LOCAL"))
                val edition = localMatches.getLong(localMatches.getColumnIndex("EDITION_ID"))
                val location = localMatches.getLong(localMatches.getColumnIndex("LOCATION_ID"))
                val operator = localMatches.getLong(localMatches.getColumnIndex("OPERATOR_ID"))
                val bibNumber = localMatches.getString(localMatches.getColumnIndex("BIB"))
                val date = localMatches.getString(localMatches.getColumnIndex("DATETIME"))
                items.add(ScanResponse(id, edition, location, operator, bibNumber, date, false))
            }
        }

        // Each search builds a fresh adapter, which replaces the previous list outright.
        adapter = SearchScanAdapter(this@SearchActivity, items)
        rv_search.adapter = adapter
        adapter.notifyDataSetChanged()
        Toast.makeText(this@SearchActivity, R.string.search_done, Toast.LENGTH_SHORT).show()
    }

    /**
     * Unlike the bib search, the local rows here are also filtered by operator, and no toast is
     * shown.
     */
    private fun prepareData() {
        pb_search_bib.visibility = View.VISIBLE
        val items = arrayListOf<ScanResponse>()
        val itemsFromServer = server.getData2Search(db)
        val itemsFromLocal = local.getData2Search(db, editionId, locationId, operatorId)

        items.addAll(itemsFromServer)
        items.addAll(itemsFromLocal)

        adapter = SearchScanAdapter(this@SearchActivity, items)
        rv_search.adapter = adapter
        pb_search_bib.visibility = View.GONE
    }

    companion object {
        private const val TAG = "SearchActivity"
    }
}
