/*
 * Robolectric tests of the search, settings and logout screens, run against the stub server from
 * ServerTest. Each test works on the SharedPreferences file the app keeps under "PREFERENCES" and
 * reads it through prefs. Screens are opened from the main menu, and results are handed back to
 * the main screen by passing the settings screen's result intent. showsText searches the visible
 * view tree for a text, so the test can check what the main screen displays after settings change.
 */
package net.sollero.enduscan

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.sollero.enduscan.TestSupport.clickDialog
import net.sollero.enduscan.TestSupport.serverScan
import net.sollero.enduscan.TestSupport.waitFor
import net.sollero.enduscan.activity.LoginActivity
import net.sollero.enduscan.activity.MainActivity
import net.sollero.enduscan.activity.SearchActivity
import net.sollero.enduscan.activity.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest : ServerTest() {
    /**
     * lazy defers reading the preferences until a test first uses them.
     */
    private val prefs by lazy { context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE) }

    /**
     * Recurses through child views; a TextView counts only if isShown is true, which needs it and
     * every ancestor to be visible.
     */
    private fun showsText(view: View, text: String): Boolean = when (view) {
        is TextView -> view.isShown && view.text.toString() == text
        is ViewGroup -> (0 until view.childCount).any { showsText(view.getChildAt(it), text) }
        else -> false
    }

    @Test
    fun searchFindsServerAndLocalRowsIgnoringCase() {
        stub.storeScan(serverScan(101, "A12", "2026-05-02T07:00:00Z").apply { addProperty("id", 50) })
        stub.storeScan(serverScan(101, "15", "2026-05-02T07:05:00Z").apply { addProperty("id", 51) })
        val main = TestSupport.openMain().get()
        // The server is stopped after the main list has loaded, so the bib recorded next stays a
        // local row (fromServer false) beside the two server rows.
        stub.stop()
        record(main, "a12")
        waitFor { TestSupport.scans(main).any { !it.fromServer } }

        val search = TestSupport.openFromMenu<SearchActivity>(main, R.id.menu_search)
        val field = search.findViewById<EditText>(R.id.et_race_bib_tofind)
        val results = { search.findViewById<RecyclerView>(R.id.rv_search).adapter!!.itemCount }
        assertEquals("Partenza", search.findViewById<TextView>(R.id.tv_position_name).text)
        // Three rows before any search: two from the server and one local.
        assertEquals(3, results())

        search.findViewById<Button>(R.id.bt_search_race).performClick()
        assertEquals(search.getString(R.string.error_search), ShadowToast.getTextOfLatestToast())

        // Lower-case "a12" finds both the server's "A12" and the local "a12", giving 2 rows.
        field.setText("a12")
        search.findViewById<Button>(R.id.bt_search_race).performClick()
        assertEquals(2, results())

        field.setText("zz")
        search.findViewById<Button>(R.id.bt_search_race).performClick()
        assertEquals(search.getString(R.string.no_matching_bib), TestSupport.dialogMessage())
        clickDialog()

        // Clearing the field alone, without pressing search, brings back all three rows.
        field.setText("")
        assertEquals(3, results())
    }

    @Test
    fun settingsDateAndTimeReachMainAndReset() {
        val main = TestSupport.openMain().get()
        var setting = TestSupport.openFromMenu<SettingActivity>(main, R.id.menu_setting)
        assertEquals("mario", setting.findViewById<TextView>(R.id.tv_user).text)

        setting.findViewById<Button>(R.id.bt_date).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The month argument is zero-based, so 4 gives May and the label reads 2026-05-02.
        picker.updateDate(2026, 4, 2)
        clickDialog()
        assertEquals("2026-05-02", setting.findViewById<TextView>(R.id.tv_date).text)

        setting.findViewById<Button>(R.id.bt_time).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val fields = listOf(R.id.et_hours, R.id.et_minutes, R.id.et_seconds).map { dialog.findViewById<EditText>(it) }
        // Three attempts in one dialog: empty minutes, then 61 seconds, are both refused with the
        // error label while the dialog stays open. "09","30","00" is accepted and closes it; the
        // expected label visibility is derived from whether the seconds are "00".
        for (values in listOf(listOf("9", "", "0"), listOf("9", "30", "61"), listOf("09", "30", "00"))) {
            assertTrue(dialog.isShowing)
            fields.zip(values).forEach { (field, value) -> field.setText(value) }
            clickDialog()
            assertEquals(values[2] != "00", dialog.findViewById<View>(R.id.layout_error_validate_label).isShown)
        }
        assertFalse(dialog.isShowing)
        assertEquals("09:30:00", setting.findViewById<TextView>(R.id.tv_time).text)

        setting.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(setting).resultCode)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, shadowOf(setting).resultIntent)
        val root = main.findViewById<View>(android.R.id.content)
        waitFor { showsText(root, main.getString(R.string.datetime_set)) }
        record(main, "55")
        waitFor { stub.scans().isNotEmpty() }
        // 09:30:00 on 2026-05-02 in Europe/Rome, set by ServerTest, is summer time at UTC+2, which
        // gives 07:30:00Z.
        assertEquals("2026-05-02T07:30:00Z", stub.scans().single().get("dateTime").asString)

        setting = TestSupport.openFromMenu(main, R.id.menu_setting)
        // Reset must remove both DATE_SET and TIME_SET, and after the result reaches the main
        // screen its datetime_set text disappears.
        setting.findViewById<Button>(R.id.bt_reset).performClick()
        setting.onBackPressed()
        assertFalse(prefs.contains("DATE_SET") || prefs.contains("TIME_SET"))
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, shadowOf(setting).resultIntent)
        waitFor { !showsText(root, main.getString(R.string.datetime_set)) }
    }

    /**
     * After a date is picked and then reset, confirming the time dialog must store a
     * DATETIME_SETTING that falls on today (in the default Europe/Rome zone), not on the picked
     * 2025-05-02.
     */
    @Test
    fun resetForgetsThePickedDate() {
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        setting.findViewById<Button>(R.id.bt_date).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).updateDate(2025, 4, 2)
        clickDialog()
        setting.findViewById<Button>(R.id.bt_reset).performClick()
        setting.findViewById<Button>(R.id.bt_time).performClick()
        clickDialog()
        setting.onBackPressed()
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY)
        assertEquals(day.format(Date()), day.format(Date(prefs.getLong("DATETIME_SETTING", 0))))
        assertFalse(prefs.contains("DATE_SET"))
    }

    @Test
    fun logoutFromSettingsAndFromNoEditionDialog() {
        val main = TestSupport.openMain().get()
        val setting = TestSupport.openFromMenu<SettingActivity>(main, R.id.menu_setting)
        setting.findViewById<Button>(R.id.bt_logout).performClick()
        assertFalse(prefs.contains("LAST_LOGIN"))
        assertEquals(LoginActivity::class.java.name, shadowOf(setting).nextStartedActivity.component!!.className)

        // The next start is consumed so that LAST_LOGIN is stored again before the second logout
        // path.
        TestSupport.nextStarted(TestSupport.login("mario", "rossi"))
        assertTrue(prefs.contains("LAST_LOGIN"))
        // A main screen started with only OPERATOR_ID, and no event id, shows the no_event_logout
        // dialog. Confirming it clears LAST_LOGIN and opens the login screen.
        val noEdition = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("OPERATOR_ID", 1L)).setup().get()
        assertEquals(context.getString(R.string.no_event_logout), TestSupport.dialogMessage())
        clickDialog()
        assertFalse(prefs.contains("LAST_LOGIN"))
        assertEquals(LoginActivity::class.java.name, shadowOf(noEdition).nextStartedActivity.component!!.className)
    }
}
