/*
 * MainActivity records passages of bibs for one edition, location and operator, either typed into
 * the bib field, read by the camera scanner or received as GET_BARCODE_READ broadcasts. onCreate
 * reads the edition, the edition-to-locations map and the operator id from the intent extras, then
 * picks the edition and location names from saved state and preferences and resolves their ids.
 * prepareScans then fills the list, and every load goes through getScanHistory (server rows plus
 * unsynced local rows) or getScanUnsync (local rows only). The db handle, the server and local
 * table helpers, the adapter and the three ids are shared by the list loaders, the recording
 * paths, the receiver and SendUnsyncScans. onStart registers the receiver that onCreate creates,
 * and onDestroy unregisters it.
 */
package net.sollero.enduscan.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.activity_main.*
import net.sollero.enduscan.BaseApp
import net.sollero.enduscan.R
import net.sollero.enduscan.adapter.ScansAdapter
import net.sollero.enduscan.camera.BarcodeScannerActivity
import net.sollero.enduscan.database.EnduDBHelper
import net.sollero.enduscan.database.TScansLocal
import net.sollero.enduscan.database.TScansServer
import net.sollero.enduscan.model.EditionResponse
import net.sollero.enduscan.model.LocationsReloadedResponse
import net.sollero.enduscan.model.ScanResponse
import net.sollero.enduscan.network.BluetoothService
import net.sollero.enduscan.network.NetworkManager
import net.sollero.enduscan.utils.ConstantsUtils
import net.sollero.enduscan.utils.Utils

@Suppress("NON_EXHAUSTIVE_WHEN")
class MainActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Names offered by the event dialog; it is either empty or holds only the name of the edition
     * passed in the intent.
     */
    private lateinit var events: Array<String>
    /**
     * Ids parallel to events; index 0 is the value every path here uses as editionId.
     */
    private lateinit var eventsKey: ArrayList<Long>
    /**
     * Location names of the current edition in the order Utils returns them; index 0 is the
     * default location whenever the edition is set or changed.
     */
    private lateinit var locations: Array<String>
    /**
     * The ids are -1 until resolved; getScanHistory makes no server request while locationId or
     * operatorId is -1. SendUnsyncScans reads the ids through these getters.
     */
    var editionId: Long = -1
        private set
    var locationId: Long = -1
        private set
    var operatorId: Long = -1
        private set
    /**
     * Created in onCreate and registered in onStart; receiverRegistered tracks whether it is
     * registered, so that onStart, onDestroy and the receiver itself each register or unregister
     * it only once.
     */
    private lateinit var receiver: BarcodeReceiver
    private var receiverRegistered = false
    private lateinit var adapter: ScansAdapter
    private lateinit var editionName: String
    private lateinit var locationName: String

    /**
     * Reassigned to a new writable database in getScanHistory and recordPassage; the receiver and
     * SendUnsyncScans use whichever handle is current.
     */
    private lateinit var db:SQLiteDatabase
    private lateinit var server: TScansServer
    private lateinit var local: TScansLocal
    private var edition: EditionResponse? = null
    /**
     * Maps an edition id to its locations; Utils uses it to order the location names and to turn a
     * name back into an id. It is empty when the intent has no HashMapLocations extra.
     */
    private lateinit var hmEdition2Locations: HashMap<Long, ArrayList<LocationsReloadedResponse>>
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Shown while a date or time override from settings is active, so the operator can see that
     * recorded times are not the current time.
     */
    private lateinit var snackbar: Snackbar


    /**
     * This registers the receiver on start when it is not registered yet, so each read is handled
     * once. It is unregistered only in onDestroy, or by the receiver itself when
     * BARCODE_RECEIVER_EXIT is set. RECEIVER_NOT_EXPORTED limits the broadcasts to this app.
     */
    override fun onStart() {
        super.onStart()
        if(!receiverRegistered) {
            ContextCompat.registerReceiver(this, receiver, IntentFilter("GET_BARCODE_READ"), ContextCompat.RECEIVER_NOT_EXPORTED)
            receiverRegistered = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // A single writable database is opened here; the table helpers receive it as an argument
        // on every call instead of holding it.
        db = EnduDBHelper(this@MainActivity).writableDatabase
        server = TScansServer()
        local = TScansLocal()

        //intent
        val b = intent.extras
        // Without extras none of the fields, listeners, adapter or receiver are set up, and the
        // activity only shows its layout.
        if(b != null) {

            //init
            locations = arrayListOf<String>().toTypedArray()
            events = arrayListOf<String>().toTypedArray()

            // Missing extras give a null edition and an empty map; the casts are unchecked against
            // the Serializable that was passed.
            edition = if (intent.hasExtra("EDITION")) b.getSerializable("EDITION") as EditionResponse else null
            hmEdition2Locations = if (intent.hasExtra("HashMapLocations")) b.getSerializable("HashMapLocations") as HashMap<Long, ArrayList<LocationsReloadedResponse>> else HashMap()
            // Bundle.getLong returns 0 when the key is absent, so a missing OPERATOR_ID yields 0
            // and not -1.
            operatorId = b.getLong("OPERATOR_ID")

            //shared preferences
            sharedPreferences = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE)

            // The snackbar is attached to root_layout here and only applyDateTimeSettings shows or
            // dismisses it.
            snackbar = Utils.getSnackBar(applicationContext, findViewById<LinearLayoutCompat>(R.id.root_layout))
            bt_event.setOnClickListener(this@MainActivity)
            bt_position.setOnClickListener(this@MainActivity)
            bt_record_passage.setOnClickListener(this@MainActivity)
            bt_scan_barcode.setOnClickListener(this@MainActivity)
            bt_abc.setOnClickListener(this@MainActivity)
            bt_sync.setOnClickListener(this@MainActivity)

            //Barcode
            receiver = BarcodeReceiver()

            // Any focus change on the bib field hides the soft keyboard and redraws the list.
            et_race_bib.onFocusChangeListener = object : View.OnFocusChangeListener{
                override fun onFocusChange(view: View?, hasFocus: Boolean) {
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(et_race_bib.windowToken, 0)
                    adapter.notifyDataSetChanged()
                }
            }

            // The Done and Next keys both record a passage. Returning true marks every editor
            // action as handled.
            et_race_bib.setOnEditorActionListener(object : TextView.OnEditorActionListener{
                override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    Log.i("MainActivity", actionId.toString())
                    if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                        recordPassage()
                    }
                    return true
                }
            })

            rv_main.layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = ScansAdapter(this@MainActivity, arrayListOf())
            rv_main.adapter = adapter
            // Starting to drag or fling the list clears focus, which takes the focus away from the
            // bib field.
            rv_main.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    when(newState) {
                        RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> currentFocus?.clearFocus()
                    }
                }
            })

            // The one edition from the intent becomes the only event. Its locations are ordered
            // from the map.
            if(edition != null) {
                events = arrayOf(edition!!.name)
                eventsKey = arrayListOf(edition!!.id)
                locations = Utils.getOrderedLocationsFromEdition(eventsKey[0], hmEdition2Locations)
            }

            // With no edition the buttons show placeholders and Utils shows a logout dialog. The
            // names, ids and the list are then left unset, and the date and time settings are not
            // applied.
            if(events.isEmpty()) {
                bt_event.text = getString(R.string.no_event)
                bt_position.text = getString(R.string.no_location)
                Utils.showLogoutDialog(this, sharedPreferences)
            }
            else {
                // Name priority, lowest to highest: the first event, the name in the saved bundle,
                // then LAST_EDITION from preferences if Utils.checkEvent accepts it. Example:
                // bundle "A" and stored "B", with "B" listed among the events, gives "B".
                var tmpName = events[0]
                if(savedInstanceState != null) {
                    savedInstanceState.getString("EDITION_NAME")?.let { tmpName = it }
                }
                editionName = tmpName

                // The first location is the default, so the edition must have at least one
                // location here. A saved name replaces it.
                locationName = locations[0]
                if(savedInstanceState != null) {
                    savedInstanceState.getString("LOCATION_NAME")?.let { locationName = it }
                }

                if(sharedPreferences.contains("LAST_EDITION")) {
                    val tmp = sharedPreferences.getString("LAST_EDITION", "") as String

                    if(Utils.checkEvent(tmp, events)) {
                        editionName = tmp
                        if(sharedPreferences.contains("LAST_LOCATION")) {
                            // LAST_LOCATION is applied only when the stored edition was accepted,
                            // so a stored location is used only together with its stored edition.
                            locationName = sharedPreferences.getString("LAST_LOCATION", "") as String
                        }
                    }
                }

                bt_event.text = editionName
                bt_position.text = locationName

                // The id is always eventsKey[0], whichever name was chosen, because events holds
                // only one entry. The location id is then looked up by name in that edition's map
                // entry.
                editionId = eventsKey[0]
                locationId = Utils.getLocationIdFromEdition(editionId, locationName, hmEdition2Locations)

                //update for settings
                applyDateTimeSettings()

                // The override state is applied before the list is loaded.
                prepareScans()
            }
        }
    }

    /**
     * Online with no local data, the list comes straight from the server. Online with local data,
     * all scans returned by local.getScansUnsync(db) are sent first, and SendUnsyncScans reloads
     * the history afterwards. Offline, only local scans are shown. Nothing is loaded when there is
     * no event.
     */
    private fun prepareScans() {

        if(events.isNotEmpty()) {
            if(Utils.isNetworkAvailable(this@MainActivity)) {
                if(!local.hasData(db) || !Utils.isNetworkAvailable(this@MainActivity)) {
                    getScanHistory(editionId, locationId, operatorId)
                }
                else {
                    // This call passes only db, unlike the sync button, which passes the current
                    // edition, location and operator ids.
                    SendUnsyncScans(local.getScansUnsync(db), db, this@MainActivity).execute()
                }
            }
            else {
                Toast.makeText(this@MainActivity, R.string.error_network, Toast.LENGTH_SHORT).show()
                Toast.makeText(this@MainActivity, R.string.get_local, Toast.LENGTH_SHORT).show()
                getScanUnsync(editionId, locationId, operatorId)
            }
        }
    }

    /**
     * Shows the progress bar and empties the server mirror table before fetching. The success
     * callback refills the table and builds a list of the server scans followed by the unsynced
     * local scans for the same ids.
     */
    private fun getScanHistory(editionId: Long, locationId: Long, operatorId: Long) {
        pb_main.visibility = View.VISIBLE
        rv_main.visibility = View.GONE

        db = EnduDBHelper(this@MainActivity).writableDatabase
        server.clearTable(db)
        val list: ArrayList<ScanResponse> = arrayListOf()

        if(Utils.isNetworkAvailable(this@MainActivity)) {
            // When either id is -1, no request is made and the list stays hidden behind the
            // progress bar.
            if(operatorId != -1L && locationId != -1L) {
                NetworkManager(this).getScans(locationId, operatorId, { response ->
                    for(item in response) {
                        item.fromServer = true

                        // Every server item must carry an id, because it becomes the row id in the
                        // server table.
                        val idRemote = item.id!!
                        //remote
                        server.addData(db, idRemote, item.editionId, item.locationId, item.operatorId, item.bib, item.dateTime, false)
                    }

                    list.addAll(response)

                    //local
                    if(local.hasData(db, editionId, locationId, operatorId)) {
                        // The sync button appears only when local rows exist for this edition,
                        // location and operator.
                        bt_sync.visibility = View.VISIBLE
                        list.addAll(local.getScansUnsync(db, editionId, locationId, operatorId))
                    }
                    else {
                        bt_sync.visibility = View.GONE
                    }

                    // A new adapter replaces the old one, so later saveScan and sendScan calls,
                    // which read the adapter field, update this list.
                    adapter = ScansAdapter(this@MainActivity, list)
                    rv_main.adapter = adapter
                    pb_main.visibility = View.GONE
                    rv_main.visibility = View.VISIBLE

                }, {message: String ->
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(R.string.error_message_title)
                        .setMessage(if(message.contains("Unauthorized")) getString(R.string.error_auth) else message)
                        .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                            if(message.contains("Unauthorized")) {
                                val prefs = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE)
                                Utils.appLogout(this@MainActivity, prefs)
                                finish()
                            }
                        })
                    builder.create().show()
                })
            }
        }
        else {
            Toast.makeText(this@MainActivity, R.string.error_network, Toast.LENGTH_SHORT).show()
            Toast.makeText(this@MainActivity, R.string.get_local, Toast.LENGTH_SHORT).show()
            getScanUnsync(editionId, locationId, operatorId)
        }
    }

    /**
     * Also empties the server mirror table, so that while offline the list and the table hold only
     * local data. Each cursor row becomes a ScanResponse with fromServer false, and MODIFIED equal
     * to 1 maps to true.
     */
    private fun getScanUnsync(editionId: Long, locationId: Long, operatorId: Long) {
        server.clearTable(db)

        pb_main.visibility = View.VISIBLE
        rv_main.visibility = View.GONE

        val list: ArrayList<ScanResponse> = arrayListOf()
        val scansLocal = local.getData(db, editionId, locationId, operatorId)

        // Empty cursors skip the loop, and the cursor is closed in both cases.
        if(scansLocal.count > 0) {
            while(scansLocal.moveToNext()) {
                val idLocal = scansLocal.getLong(scansLocal.getColumnIndex("ID_LOCAL"))
                val bibLocal = scansLocal.getString(scansLocal.getColumnIndex("BIB"))
                val dateTimeLocal = scansLocal.getString(scansLocal.getColumnIndex("DATETIME"))
                val modifiedLocal = scansLocal.getInt(scansLocal.getColumnIndex("MODIFIED")) == 1

                val scan = ScanResponse(idLocal, editionId, locationId, operatorId, bibLocal, dateTimeLocal, false, modifiedLocal)
                scan.fromServer = false

                list.add(scan)
            }
        }
        scansLocal.close()

        pb_main.visibility = View.GONE
        rv_main.visibility = View.VISIBLE

        adapter = ScansAdapter(this@MainActivity, list)
        rv_main.adapter = adapter

        adapter.notifyDataSetChanged()

        // The sync button shows whenever at least one local scan is listed.
        if(list.size != 0) {
            bt_sync.visibility = View.VISIBLE
        }
        else {
            bt_sync.visibility = View.GONE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_search -> {
                // Search receives both the display names and the ids of the current selection.
                val intent = Intent(this@MainActivity, SearchActivity::class.java)
                intent.putExtra("EDITION_NAME", editionName)
                intent.putExtra("LOCATION_NAME", locationName)
                intent.putExtra("EVENT_ID", editionId)
                intent.putExtra("LOCATION_ID", locationId)
                intent.putExtra("OPERATOR_ID", operatorId)
                startActivity(intent)
                return true
            }
            R.id.menu_setting -> {
                val settingIntent = Intent(this@MainActivity, SettingActivity::class.java)
                // The current date and time overrides go to settings as extras. Request code
                // RC_SETTING is handled in onActivityResult.
                settingIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                // Only keys that are present in preferences are sent, so an unset value does not
                // arrive as an extra.
                if(sharedPreferences.contains("DATE_SET")) {
                    settingIntent.putExtra("DATE_SET", sharedPreferences.getString("DATE_SET", ""))
                }
                if(sharedPreferences.contains("TIME_SET")) {
                    settingIntent.putExtra("TIME_SET", sharedPreferences.getString("TIME_SET", ""))
                }
                startActivityForResult(settingIntent, ConstantsUtils.RC_SETTING)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            // Utils switches the input type of the focused view, using bt_abc. Nothing happens
            // when no view has focus.
            R.id.bt_abc -> {
                currentFocus?.let { view ->
                    Utils.changeInputTypeGeneric(view, bt_abc)
                }
            }
            R.id.bt_event -> openEventsDialog()
            R.id.bt_position -> openLocationsDialog()
            R.id.bt_record_passage -> recordPassage()
            // The sync button sends only the unsynced scans of the current edition, location and
            // operator. The list is reloaded when sending ends.
            R.id.bt_sync -> {
                if(!Utils.isNetworkAvailable(this@MainActivity)) {
                    Toast.makeText(this@MainActivity, R.string.error_network, Toast.LENGTH_SHORT).show()
                }
                else {
                    Toast.makeText(this@MainActivity, R.string.synchronize, Toast.LENGTH_SHORT).show()
                    val unsync = local.getScansUnsync(db, editionId, locationId, operatorId)
                    SendUnsyncScans(unsync, db, this@MainActivity).execute()
                }
            }
            R.id.bt_scan_barcode -> {
                // With the camera already allowed, the scanner opens under RC_SCAN_BARCODE.
                // Otherwise the permission request is answered in onRequestPermissionsResult.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(
                        Intent(this, BarcodeScannerActivity::class.java)
                            .putExtra("EVENT_ID", editionId)
                            .putExtra("LOCATION_ID", locationId)
                            .putExtra("OPERATOR_ID", operatorId),
                        ConstantsUtils.RC_SCAN_BARCODE)
                } else {
                    Utils.requestCameraPermission(this)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // RC_HANDLE_CAMERA_PERM is the camera request code handled here. On refusal the whole activity finishes,
        // not just the scanner.
        if (requestCode == ConstantsUtils.RC_HANDLE_CAMERA_PERM) {
            // An empty grantResults, as when the request is cancelled, is treated like a refusal.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_SHORT).show()
                startActivityForResult(
                    Intent(this, BarcodeScannerActivity::class.java)
                        .putExtra("EVENT_ID", editionId)
                        .putExtra("LOCATION_ID", locationId)
                        .putExtra("OPERATOR_ID", operatorId),
                    ConstantsUtils.RC_SCAN_BARCODE)
            } else {
                Toast.makeText(this, R.string.permission_camera_rationale, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Tapping an item writes editionName at once, and the dialog cannot be cancelled, so OK is the
     * only way out. The list reloads only if the name differs from the one captured before the
     * dialog opened.
     */
    private fun openEventsDialog() {
        var oldState = editionName

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.select_event))
        builder.setCancelable(false)
        builder.setSingleChoiceItems(events,-1) { dialog, which -> editionName = events[which]}
        builder.setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
            bt_event.text = editionName
            if(editionName != oldState) {
                //eseguo il cambio
                editionId = eventsKey[0]
                locations = Utils.getOrderedLocationsFromEdition(editionId, hmEdition2Locations)
                locationId = Utils.getLocationIdFromEdition(editionId, locations[0], hmEdition2Locations)

                if(!Utils.isNetworkAvailable(this@MainActivity)) {
                    getScanUnsync(editionId, locationId, operatorId)
                }
                else {
                    getScanHistory(editionId, locationId, operatorId)
                }
                bt_position.text = locations[0]
                locationName = locations[0]
            }
            dialog.cancel()
        })
        builder.create().show()
    }

    private fun openLocationsDialog() {
        // The location names are recomputed from the map each time, so the dialog always matches
        // the current editionId.
        locations = Utils.getOrderedLocationsFromEdition(editionId, hmEdition2Locations)
        var oldState = locationName

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.select_location))
        builder.setCancelable(false)
        builder.setSingleChoiceItems(locations, -1) { dialog, which -> locationName = locations[which]}
        builder.setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, i ->
            bt_position.text = locationName
            // Only the location id changes; the edition stays the same. An unchanged choice
            // triggers no reload.
            if(locationName != oldState) {
                //eseguo il cambio
                locationId = Utils.getLocationIdFromEdition(editionId, locationName, hmEdition2Locations)

                if(!Utils.isNetworkAvailable(this@MainActivity)) {
                    getScanUnsync(editionId, locationId, operatorId)
                }
                else {
                    getScanHistory(editionId, locationId, operatorId)
                }
            }
            dialog.cancel()
        })
        builder.create().show()
    }

    /**
     * These are set only by applyDateTimeSettings. When modifiedDT is true, at least one of
     * dateModified and timeModified is non-null, so exactly one branch in recordPassage saves the
     * scan.
     */
    private var modifiedDT = false
    private var dateModified: String? = null
    private var timeModified: String? = null

    /**
     * Timestamps are stored in UTC ISO form: the space that getLocal2UTC puts between date and
     * time becomes "T", and "Z" is appended.
     */
    private fun recordPassage() {
        db = EnduDBHelper(this).writableDatabase
        val date = Calendar.getInstance().time
        Log.i("MainActivity", "LOCAL:$date")

        var dateTime = Utils.getLocal2UTC(date).replace(" ", "T") + "Z"
        Log.i("MainActivity", "UTC:$dateTime")

        val bib = et_race_bib.text.toString()

        //remote
        val idR = server.getNextId(db)
        //local
        val idL = local.getNextId(db)

        // The new scan takes the larger of the next ids reported by the server mirror table and
        // the local table.
        val id = maxOf(idR, idL)

        // Overrides are combined as "dateTtimeZ", parsed by getTimeFromString, then converted to
        // UTC. With both set, both are used. With only a date, the current time is used, so date D
        // at 14:05:09 gives "DT14:05:09Z". With only a time, today's yyyy-MM-dd is used.
        if(modifiedDT) {
            //se presente salvo di conseguenza
            if(dateModified != null && timeModified != null) {
                val tmp = dateModified!! + "T" + timeModified + "Z"
                dateTime = Utils.getLocal2UTC(Utils.getTimeFromString(tmp)).replace(" ", "T") + "Z"

                val scan = ScanResponse(id, editionId, locationId, operatorId, bib, dateTime, false, false)
                Utils.saveScan(this ,db, scan, adapter)
            }
            else if(dateModified != null) {
                val sdf2 = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                val tmp = dateModified!! + "T" + sdf2.format(date) + "Z"
                dateTime = Utils.getLocal2UTC(Utils.getTimeFromString(tmp)).replace(" ", "T") + "Z"

                val scan = ScanResponse(id, editionId, locationId, operatorId, bib, dateTime, false, false)
                Utils.saveScan(this ,db, scan, adapter)
            }
            else if(timeModified != null) {
                val sdf2 = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val tmp = sdf2.format(date) + "T" + timeModified + "Z"
                dateTime = Utils.getLocal2UTC(Utils.getTimeFromString(tmp)).replace(" ", "T") + "Z"

                val scan = ScanResponse(id, editionId, locationId, operatorId, bib, dateTime, false, false)
                Utils.saveScan(this ,db, scan, adapter)
            }
        }
        else {
            val scan = ScanResponse(id, editionId, locationId, operatorId, bib, dateTime, false, false)
            Utils.saveScan(this ,db, scan, adapter)
        }


        // The bib field is cleared and focused again, ready for the next bib.
        et_race_bib.text?.clear()

        et_race_bib.requestFocus()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            ConstantsUtils.RC_SCAN_BARCODE -> {
                if(resultCode == Activity.RESULT_OK) {
                    // After a successful camera scan the adapter reloads the local scans for the
                    // current ids, and the sync button follows the adapter's result.
                    adapter.refreshLocal(db, editionId, locationId, operatorId)
                    if(bt_sync != null)
                        bt_sync.visibility = adapter.syncButtonVisibility()
                }
            }
            ConstantsUtils.RC_SETTING -> {
                if(resultCode == Activity.RESULT_OK) {
                    // Returning from settings with RESULT_OK re-reads the overrides, which may
                    // also turn the snackbar on or off.
                    applyDateTimeSettings()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /** Reads the date and time set in settings, on start and on return from settings. */
    private fun applyDateTimeSettings() {
        val dateStr = if(sharedPreferences.contains("DATE_SET")) sharedPreferences.getString("DATE_SET", "") else null
        val timeStr = if (sharedPreferences.contains("TIME_SET")) sharedPreferences.getString("TIME_SET", "") else null

        // An empty string counts as unset, so clearing both values in settings turns the override
        // off and hides the snackbar, and an empty one is never applied.
        if(dateStr.isNullOrEmpty() && timeStr.isNullOrEmpty()) {
            modifiedDT = false
            snackbar.dismiss()
        }
        else {
            snackbar.show()
            modifiedDT = true

            dateModified = if (!dateStr.isNullOrEmpty()) dateStr else null
            timeModified = if (!timeStr.isNullOrEmpty()) timeStr else null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Log.i("MainActivity", "onSaveInstanceState")
        // The names go both into the bundle and into preferences. onCreate prefers the stored
        // LAST_EDITION over the bundle when the name is accepted.
        outState.putString("EDITION_NAME", editionName)
        outState.putString("LOCATION_NAME", locationName)
        super.onSaveInstanceState(outState)

        val prefs = sharedPreferences.edit()
        prefs.putString("LAST_EDITION", editionName)
        prefs.putString("LAST_EDITION_ID", editionId.toString())
        prefs.putString("LAST_LOCATION", locationName)
        prefs.apply()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Only the name fields are replaced. The button labels and ids keep the values that
        // onCreate set.
        editionName = savedInstanceState.getString("EDITION_NAME") as String
        locationName = savedInstanceState.getString("LOCATION_NAME") as String
    }

    override fun onDestroy() {
        val prefs = sharedPreferences.edit()

        // When RETURN_EXIT is stored, the selection is not saved. Otherwise it is persisted and
        // SWITCHSTATE is removed.
        if(sharedPreferences.contains("RETURN_EXIT")) {
            finish()
        }
        else {
            prefs.putString("LAST_EDITION", editionName)
            prefs.putString("LAST_EDITION_ID", editionId.toString())
            prefs.putString("LAST_LOCATION", locationName)
            prefs.remove("SWITCHSTATE")
            prefs.apply()
        }

        // The Bluetooth service is stopped on every destroy.
        stopService(Intent(this, BluetoothService::class.java))

        // Unregistering a receiver that is not registered throws IllegalArgumentException, hence
        // the flag check.
        if(receiverRegistered) unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun onResume() {
        Log.i("MainActivity", "Resume")
        // Marks the app as in the foreground on the shared BaseApp instance.
        BaseApp.instance.appIsInBackground = false
        if(!Utils.isNetworkAvailable(this@MainActivity)) {
            Toast.makeText(this@MainActivity, R.string.error_network, Toast.LENGTH_SHORT).show()
        }
        super.onResume()
    }

    override fun onBackPressed() {
        Log.i("MainActivity", "onBackPressed")
        // Back moves the whole task behind others instead of finishing, so the activity, its
        // selection and its receiver stay alive.
        moveTaskToBack(true)
    }

    /**
     * Handles GET_BARCODE_READ broadcasts. When BARCODE_RECEIVER_EXIT is stored, the receiver
     * unregisters itself and clears the flag, so the next onStart registers it again.
     */
    inner class BarcodeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent : Intent) {
            val prefs = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE)
            val action = intent.action
            if(action == "GET_BARCODE_READ") {
                if(prefs.contains("BARCODE_RECEIVER_EXIT")) {
                    unregisterReceiver(receiver)
                    receiverRegistered = false
                } else {
                    // Newlines are stripped before the length check. "1234567" is accepted, while
                    // "12345678" (8 characters) is rejected with a toast.
                    val read_barcode= (intent.getStringExtra("BARCODE_DATA") as String).replace("\n","")
                    if(read_barcode.length > 7) {
                        Toast.makeText(context, R.string.wrong_format_barcode, Toast.LENGTH_SHORT).show()
                    }
                    else {
                        // A missing timestamp gives -1. The broadcast's own timestamp is used, so
                        // the date and time overrides from settings do not apply to these reads.
                        val timestampBarcode = intent.getLongExtra("BARCODE_TIMESTAMP", -1)
                        Log.i("MainActivity", "Letto barcode : $read_barcode al tempo $timestampBarcode")
                        // The read time is converted to UTC, as every other scan, before "Z" is appended.
                        val dateTime = Utils.getLocal2UTC(Date(timestampBarcode)).replace(" ", "T") + "Z"

                        val idR = server.getNextId(db)
                        val idL = local.getNextId(db)

                        // The id is derived as in recordPassage, but the scan goes through
                        // Utils.sendScan rather than Utils.saveScan.
                        val id = maxOf(idR, idL)

                        val scan = ScanResponse(id, editionId, locationId, operatorId, read_barcode, dateTime, false, false)
                        Utils.sendScan(this@MainActivity, db, scan, adapter)
                    }
                }
            }
        }
    }

    //la classe chiamata per inviare i dati local al server
    companion object {
        private const val TAG = "MainActivity"
        /**
         * The AsyncTask shows the progress bar, sends the given scans through Utils, waits in the
         * background, then reloads the history. The WeakReference does not keep a destroyed
         * activity alive, and each phase does nothing if the activity is gone.
         */
        class SendUnsyncScans(private val scans: ArrayList<ScanResponse>, val db: SQLiteDatabase, context: MainActivity) : AsyncTask<Void, Void, Void>() {
            private val activityReference = WeakReference(context)
            override fun onPreExecute() {
                super.onPreExecute()
                val activity = activityReference.get()
                if(activity != null) {
                    activity.pb_main.visibility = View.VISIBLE
                    activity.rv_main.visibility = View.GONE
                    Log.d(TAG, "Starting sending unsynchronized scans")
                }
            }
            /**
             * The wait ends only when Utils.serverProcessed reaches the number of scans, checked
             * once a second. An interruption is logged and the wait continues.
             */
            override fun doInBackground(vararg params: Void?): Void? {
                val activity = activityReference.get()
                if (activity != null) {
                    //send all local scans to server
                    Utils.sendScanUnsync(activity, db, scans)

                    //wait for all to be sent
                    while(Utils.serverProcessed < scans.size) {
                        try {
                            Thread.sleep(1000)
                        } catch (e: InterruptedException) {
                            Log.e(TAG, e.localizedMessage, e)
                        }
                    }
                }
                return null
            }

            override fun onPostExecute(unused: Void?) {
                super.onPostExecute(unused)
                val activity = activityReference.get()
                if(activity != null) {
                    // Online, getScanHistory rebuilds the list from the server plus any local
                    // scans still unsynced. Offline, the existing list is simply shown again.
                    if(Utils.isNetworkAvailable(activity)) {
                        activity.getScanHistory(activity.editionId, activity.locationId, activity.operatorId)
                    }
                    else {
                        activity.pb_main.visibility = View.GONE
                        activity.rv_main.visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
