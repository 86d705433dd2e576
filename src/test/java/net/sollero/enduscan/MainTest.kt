/*
 * Robolectric tests of the main screen against the stub server: loading the list by location and
 * operator, recording passages online and offline, syncing local scans, editing bib and time in
 * rows, deleting, switching the bib input, and the ordering and id rules of the adapter and
 * tables. Each test opens main through TestSupport and waits with waitFor, because replies arrive
 * on the main looper from other threads. A lost connection is produced in two ways. Stopping the
 * stub makes sends fail, while clearing the active network makes the app take its offline path
 * without sending.
 */
package net.sollero.enduscan

import android.app.DatePickerDialog
import android.content.ComponentCallbacks2
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import net.sollero.enduscan.TestSupport.clickDialog
import net.sollero.enduscan.TestSupport.scans
import net.sollero.enduscan.TestSupport.serverScan
import net.sollero.enduscan.TestSupport.waitFor
import net.sollero.enduscan.activity.MainActivity
import net.sollero.enduscan.activity.SearchActivity
import net.sollero.enduscan.adapter.ScansAdapter
import net.sollero.enduscan.database.EnduDBHelper
import net.sollero.enduscan.database.TScansLocal
import net.sollero.enduscan.database.TScansServer
import net.sollero.enduscan.model.ScanResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainTest : ServerTest() {
    /**
     * Created on first use, so only tests that touch the database or the network state open them.
     */
    private val db by lazy { EnduDBHelper(context).writableDatabase }
    private val connectivity by lazy { shadowOf(context.getSystemService(ConnectivityManager::class.java)) }

    private fun MainActivity.button(id: Int) = findViewById<Button>(id)
    private fun MainActivity.bib() = findViewById<EditText>(R.id.et_race_bib)

    /** The list, laid out as the screen shows it. */
    private fun laidOut(list: RecyclerView): RecyclerView {
        // Exact 480x800 specs; RecyclerView creates its child rows only after a layout pass, so
        // the rows can be read afterwards.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return list
    }

    /** The list's rows, laid out as the screen shows them. */
    private fun row(main: MainActivity, bib: String?): ScansAdapter.ScanViewHolder {
        val list = laidOut(main.findViewById(R.id.rv_main))
        // Only rows laid out on screen are children, so first fails for a bib that does not fit;
        // one test uses a taller screen for this reason.
        return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) as ScansAdapter.ScanViewHolder }
            .first { it.scan.bib == bib }
    }

    @Test
    fun listShowsServerScansOfLocationAndOperator() {
        // Two scans at location 101 and one at 103; main opens on Partenza and lists only the
        // first two.
        stub.storeScan(serverScan(101, "12", "2026-05-02T07:00:00Z"))
        stub.storeScan(serverScan(101, "15", "2026-05-02T07:05:00Z"))
        stub.storeScan(serverScan(103, "99", "2026-05-02T08:00:00Z"))
        val main = TestSupport.openMain().get()
        assertEquals("Partenza", main.button(R.id.bt_position).text)
        assertEquals(listOf("12", "15"), scans(main).map { it.bib!! }.sorted())
        assertEquals(View.GONE, main.button(R.id.bt_sync).visibility)
    }

    @Test
    fun offlineListShowsLocalScansOfRestoredLocation() {
        val intent = TestSupport.nextStarted(TestSupport.login("mario", "rossi"))
        // The restored edition and location select Arrivo, so only the local scan of location 103
        // is listed.
        context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit()
            .putString("LAST_EDITION", "Trail dei Monti 2026").putString("LAST_LOCATION", "Arrivo").apply()
        TScansLocal().addData(db, 5, 10, 103, 1, "77", "2026-05-02T08:00:00Z", false)
        TScansLocal().addData(db, 6, 10, 101, 1, "78", "2026-05-02T08:01:00Z", false)
        // With no active network, main reads the local table, shows the sync button and a toast.
        connectivity.setActiveNetworkInfo(null)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals("Arrivo", main.button(R.id.bt_position).text)
        assertEquals(listOf("77"), scans(main).map { it.bib })
        assertEquals(View.VISIBLE, main.button(R.id.bt_sync).visibility)
        assertTrue(ShadowToast.showedToast(context.getString(R.string.get_local)))
    }

    @Test
    fun recordedPassageReachesServerAndList() {
        val main = TestSupport.openMain().get()
        main.bib().setText("321")
        // The done action records the bib, and the field is empty afterwards.
        main.bib().onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor { scans(main).any { it.bib == "321" && it.fromServer } }
        assertEquals("", main.bib().text.toString())
        record(main, "322")
        waitFor { scans(main).any { it.bib == "322" && it.fromServer } }
        assertEquals(listOf("321", "322"), serverBibs())
        assertEquals(View.GONE, main.button(R.id.bt_sync).visibility)
    }

    @Test
    fun passageIsStoredLocallyWhenServerIsUnreachable() {
        stub.storeScan(serverScan(101, "800", "2026-05-02T07:00:00Z"))
        stub.storeScan(serverScan(101, "801", "2026-05-02T07:05:00Z"))
        val main = TestSupport.openMain().get()
        // Stopped after opening, so the list already holds the server rows while the new send
        // fails and goes local.
        stub.stop()
        record(main, "400")
        waitFor { scans(main).any { it.bib == "400" && !it.fromServer } }
        assertEquals(View.VISIBLE, main.button(R.id.bt_sync).visibility)
        assertEquals(listOf("400", "800", "801"), scans(main).map { it.bib!! }.sorted())
        val local = TScansLocal().getScansUnsync(db).single()
        assertEquals("400", local.bib)
        // The local row's id must not equal the id of any server row in the list.
        assertFalse(scans(main).filter { it.fromServer }.any { it.id == local.id })
    }

    @Test
    fun passageCarriesDateAndTimeSetInSettings() {
        // The set 09:30 is sent as 07:30Z, so the expectation assumes a zone two hours ahead of
        // UTC.
        context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit()
            .putString("DATE_SET", "2026-05-02").putString("TIME_SET", "09:30:00").apply()
        val main = TestSupport.openMain().get()
        record(main, "55")
        waitFor { serverBibs().contains("55") }
        assertEquals("2026-05-02T07:30:00Z", stub.scans().single().get("dateTime").asString)
    }

    @Test
    fun newLocationReloadsItsScans() {
        stub.storeScan(serverScan(102, "31", "2026-05-02T07:00:00Z"))
        val main = TestSupport.openMain().get()
        main.button(R.id.bt_event).performClick()
        // The event dialog only needs confirming; item 1 in the position dialog is Ristoro.
        assertEquals(context.getString(R.string.select_event), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        clickDialog()
        main.button(R.id.bt_position).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        clickDialog()
        TestSupport.waitForList(main)
        assertEquals("Ristoro", main.button(R.id.bt_position).text)
        assertEquals(listOf("31"), scans(main).map { it.bib })
    }

    @Test
    fun syncSendsUnsyncedScansAndReloads() {
        val main = TestSupport.openMain().get()
        // Two rounds show that a second sync works after the first one; each round starts a new,
        // empty stub.
        for (round in listOf(listOf("61", "62"), listOf("63"))) {
            stub.stop()
            round.forEach { record(main, it) }
            waitFor { TScansLocal().getScansUnsync(db).size == round.size }
            stub = TestSupport.startStub()
            main.button(R.id.bt_sync).performClick()
            // The sync is given up to 20 s to send everything and hide its button.
            waitFor(20000) { serverBibs().sorted() == round && main.button(R.id.bt_sync).visibility == View.GONE }
            waitFor { scans(main).map { it.bib!! }.sorted() == round && scans(main).all { it.fromServer } }
            assertFalse(TScansLocal().hasData(db))
        }
    }

    @Test
    fun editedBibIsSentAsModified() {
        stub.storeScan(serverScan(101, "12", "2026-05-02T07:00:00Z"))
        // a passage without bib gets one too
        stub.storeScan(serverScan(101, "", "2026-05-02T07:10:00Z").apply { remove("bib") })
        val main = TestSupport.openMain().get()
        for ((old, new) in listOf("12" to "21", null to "44")) {
            val row = row(main, old)
            row.raceBib.setText(new)
            row.raceBib.onEditorAction(EditorInfo.IME_ACTION_DONE)
            waitFor { scans(main).any { it.bib == new && it.fromServer } }
        }
        assertEquals(listOf("21", "44"), serverBibs())
        assertTrue(stub.scans().all { it.get("modified").asBoolean })
        // Newest first: the formerly bib-less scan has the later time, so 44 comes before 21.
        waitFor { scans(main).map { it.bib } == listOf("44", "21") }
    }

    @Test
    @Config(qualifiers = "h2000dp") // a screen tall enough for every row
    fun rowEditedOfflineIsListedOnceOnReloadAndInSearch() {
        val scan = serverScan(101, "12", "2026-05-02T07:00:00Z")
        stub.storeScan(scan.deepCopy())
        val main = TestSupport.openMain().get()
        stub.stop()
        row(main, "12").raceBib.setText("21")
        row(main, "12").raceBib.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor { TScansLocal().hasData(db) }
        // The new stub holds the unedited scan again, so each reload returns the server copy and
        // the edited local copy with the same id.
        stub = TestSupport.startStub().apply { storeScan(scan) }
        // Ristoro, then Partenza again: the server copy and the edited local one are both loaded
        for (item in listOf(1, 0)) {
            main.button(R.id.bt_position).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
            clickDialog()
            TestSupport.waitForList(main)
        }
        // Only the local edit is listed, both in main and in search.
        assertEquals(false, row(main, "21").scan.fromServer)
        assertEquals(listOf("21"), scans(main).map { it.bib })

        val search = TestSupport.openFromMenu<SearchActivity>(main, R.id.menu_search)
        val list = laidOut(search.findViewById(R.id.rv_search))
        assertEquals(listOf("21"), (0 until list.childCount).map { list.getChildAt(it).findViewById<EditText>(R.id.et_race_bib_listitem).text.toString() })
    }

    @Test
    fun sendAnsweredWithoutScanIsKeptLocallyAndSyncEnds() {
        val main = TestSupport.openMain().get()
        stub.stop()
        // Takes over the stub's port and answers 204 with no body, so a send gets a reply but no
        // scan.
        val noScan = HttpServer.create(InetSocketAddress("127.0.0.1", Uri.parse(context.getString(R.string.server_url)).port), 0)
        noScan.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        noScan.start()
        try {
            record(main, "90")
            waitFor { main.findViewById<View>(R.id.pb_main).visibility == View.GONE }
            assertEquals(listOf("90"), TScansLocal().getScansUnsync(db).map { it.bib })
            main.button(R.id.bt_sync).performClick()
            // The sync ends and shows the list again, while the scan stays in the local table.
            waitFor(20000) { main.findViewById<View>(R.id.rv_main).visibility == View.VISIBLE }
            assertEquals(listOf("90"), TScansLocal().getScansUnsync(db).map { it.bib })
        } finally {
            noScan.stop(0)
        }
    }

    @Test
    fun editedUnsyncedRowReplacesItsLocalCopy() {
        // Editing an unsynced row keeps a single local row, carrying the new bib.
        val main = TestSupport.openMain().get()
        stub.stop()
        record(main, "80")
        waitFor { TScansLocal().hasData(db) }
        val row = row(main, "80")
        row.raceBib.setText("81")
        row.raceBib.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor { scans(main).map { it.bib } == listOf("81") }
        assertEquals(listOf("81"), TScansLocal().getScansUnsync(db).map { it.bib })
    }

    @Test
    fun editedDateAndTimeAreCheckedAndSent() {
        stub.storeScan(serverScan(101, "12", "2026-05-02T07:00:00Z"))
        val main = TestSupport.openMain().get()
        row(main, "12").times.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months are zero-based.
        picker.updateDate(2026, 4, 3)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        // Idling the looper lets the time dialog opened after the date appear.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val error = dialog.findViewById<View>(R.id.layout_error_validate_label)
        // Empty hours, hour 24 and minute 60 are each rejected: the error label shows and the
        // dialog stays open.
        for ((hours, minutes) in listOf("" to "15", "24" to "15", "10" to "60")) {
            dialog.findViewById<EditText>(R.id.et_hours).setText(hours)
            dialog.findViewById<EditText>(R.id.et_minutes).setText(minutes)
            clickDialog()
            assertEquals(View.VISIBLE, error.visibility)
            assertTrue(dialog.isShowing)
        }
        dialog.findViewById<EditText>(R.id.et_hours).setText("10")
        dialog.findViewById<EditText>(R.id.et_minutes).setText("15")
        dialog.findViewById<EditText>(R.id.et_seconds).setText("20")
        clickDialog()
        assertFalse(dialog.isShowing)
        // 10:15:20 local is sent as 08:15:20Z, in the same zone as the date test.
        waitFor { stub.scans().any { it.get("dateTime").asString == "2026-05-03T08:15:20Z" } }
        assertEquals(listOf("12" to "2026-05-03T08:15:20Z"), stub.scans().map { it.get("bib").asString to it.get("dateTime").asString })
        assertTrue(stub.scans().single().get("modified").asBoolean)
        waitFor { scans(main).map { it.dateTime } == listOf("2026-05-03T08:15:20Z") }
    }

    @Test
    fun deleteRemovesUnsyncedAndSyncedScans() {
        stub.storeScan(serverScan(101, "12", "2026-05-02T07:00:00Z"))
        val main = TestSupport.openMain().get()
        val online = context.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // Offline: the passage goes local, a local row can be deleted without network, and
        // deleting a server row shows no_connection.
        connectivity.setActiveNetworkInfo(null)
        record(main, "70")
        waitFor { scans(main).any { it.bib == "70" } }

        row(main, "70").row.performLongClick()
        clickDialog()
        assertEquals(listOf("12"), scans(main).map { it.bib })
        assertFalse(TScansLocal().hasData(db))

        row(main, "12").row.performLongClick()
        clickDialog()
        assertEquals(context.getString(R.string.no_connection), TestSupport.dialogMessage())
        clickDialog()

        // With the network back, deleting the server row empties both the list and the stub.
        connectivity.setActiveNetworkInfo(online)
        row(main, "12").row.performLongClick()
        clickDialog()
        waitFor { scans(main).isEmpty() }
        assertEquals(emptyList<String>(), serverBibs())
    }

    @Test
    fun abcButtonSwitchesBibInput() {
        val main = TestSupport.openMain().get()
        main.bib().requestFocus()
        // Robolectric keeps the activity's focused view apart from the view tree's focus
        shadowOf(main).setCurrentFocus(main.bib())
        main.button(R.id.bt_abc).performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT, main.bib().inputType and InputType.TYPE_MASK_CLASS)
        // After the first click the field takes text, so the button offers numbers.
        assertEquals("123", main.button(R.id.bt_abc).text)
        main.button(R.id.bt_abc).performClick()
        assertEquals(InputType.TYPE_CLASS_NUMBER, main.bib().inputType and InputType.TYPE_MASK_CLASS)
        assertEquals("abc", main.button(R.id.bt_abc).text)
    }

    @Test
    fun backInForegroundChecksOperatorAgain() {
        val main = TestSupport.openMain()
        val checks = { stub.requests.count { it == "GET /api/operators/me" } }
        // Opening main checks the operator twice in total.
        waitFor { checks() == 2 }
        main.pause().stop()
        // This level marks the app as hidden, so coming back to the foreground triggers a third
        // check.
        BaseApp.instance.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        main.restart().resume()
        waitFor { checks() == 3 }
    }

    @Test
    fun orderScansKeepsLocalCopyOncePerIdNewestFirst() {
        // Per id, the local copy replaces the server copy: a becomes a2, c0 becomes c and d
        // becomes d2. The rest is newest first, giving b, a2, c, and then e before d2 at the same
        // time.
        val adapter = ScansAdapter(context, arrayListOf(
            ScanResponse(1, 10, 101, 1, "a", "2026-05-02T07:00:00Z", true),
            ScanResponse(2, 10, 101, 1, "b", "2026-05-02T09:00:00Z", true),
            ScanResponse(1, 10, 101, 1, "a2", "2026-05-02T08:00:00Z", false),
            ScanResponse(3, 10, 101, 1, "c", "2026-05-02T06:00:00Z", false),
            ScanResponse(3, 10, 101, 1, "c0", "2026-05-02T05:00:00Z", true),
            ScanResponse(4, 10, 101, 1, "d", "2026-05-02T04:00:00Z", true),
            ScanResponse(5, 10, 101, 1, "e", "2026-05-02T04:00:00Z", true),
            ScanResponse(4, 10, 101, 1, "d2", "2026-05-02T04:00:00Z", false)))
        adapter.orderScans()
        assertEquals(listOf("b", "a2", "c", "e", "d2"), adapter.getList().map { it.bib })
    }

    @Test
    fun nextIdsFollowTheHighestStoredId() {
        // On empty tables the local next id is 2 and the server one 1; after rows 7 and 41 each
        // becomes its highest id plus one.
        assertEquals(2L, TScansLocal().getNextId(db))
        assertEquals(1L, TScansServer().getNextId(db))
        TScansLocal().addData(db, 7, 10, 101, 1, "1", "2026-05-02T07:00:00Z", false)
        TScansServer().addData(db, 41, 10, 101, 1, "2", "2026-05-02T07:00:00Z", false)
        assertEquals(8L, TScansLocal().getNextId(db))
        assertEquals(42L, TScansServer().getNextId(db))
    }
}
