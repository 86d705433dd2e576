package net.sollero.enduscan

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject
import java.util.TimeZone
import net.sollero.enduscan.activity.LoginActivity
import net.sollero.enduscan.activity.MainActivity
import net.sollero.enduscan.adapter.ScansAdapter
import net.sollero.enduscan.model.ScanResponse
import net.sollero.enduscan.stubs.StubServer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Starts the stub server on the port of the app's server URL setting; waits while the main looper runs. */
object TestSupport {
    /**
     * The server URL must carry an explicit port; without one Uri gives -1.
     */
    fun startStub(): StubServer =
        StubServer(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).port).start()

    /**
     * Polls every 20 ms and idles the main looper each time, so posted work can make the condition
     * true. It throws AssertionError after the timeout, 10 s by default.
     */
    fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("condizione non raggiunta in $timeoutMs ms")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The next activity that [activity] starts, or null when it starts none within the time. */
    fun nextStarted(activity: Activity, timeoutMs: Long = 10000): Intent? {
        var intent: Intent? = null
        try {
            waitFor(timeoutMs) {
                // Reading nextStartedActivity consumes it, so the value is kept here.
                intent = shadowOf(activity).nextStartedActivity
                intent != null
            }
        } catch (e: AssertionError) {
            // A timeout becomes null instead of a failure.
            return null
        }
        return intent
    }

    /** The message of the dialog shown last, once it shows. */
    fun dialogMessage(): String? {
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message?.toString()
    }

    fun clickDialog(which: Int = AlertDialog.BUTTON_POSITIVE) {
        // Fails if no alert dialog has been shown yet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Android's part: the activity that a menu item of the main screen starts. */
    inline fun <reified T : Activity> openFromMenu(main: MainActivity, item: Int): T {
        shadowOf(main).clickMenuItem(item)
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    fun login(name: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextInputEditText>(R.id.username).setText(name)
        login.findViewById<TextInputEditText>(R.id.password).setText(password)
        login.findViewById<Button>(R.id.login).performClick()
        return login
    }

    /** Logs mario in and opens the main screen with the intent that the login starts, once its list shows. */
    fun openMain(): ActivityController<MainActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java, nextStarted(login("mario", "rossi"))).setup()
        waitForList(main.get())
        return main
    }

    fun waitForList(main: MainActivity) = waitFor { main.findViewById<View>(R.id.rv_main).visibility == View.VISIBLE }

    fun scans(main: MainActivity): ArrayList<ScanResponse> =
        (main.findViewById<RecyclerView>(R.id.rv_main).adapter as ScansAdapter).getList()

    fun serverScan(locationId: Long, bib: String, dateTime: String) = JsonObject().apply {
        // Edition 10 and operator 1 match the ids that the logged-in operator sends.
        addProperty("editionId", 10)
        addProperty("locationId", locationId)
        addProperty("operatorId", 1)
        addProperty("bib", bib)
        addProperty("dateTime", dateTime)
    }
}

/** A test against the stub server, in the Europe/Rome zone, with the beep allowed. */
abstract class ServerTest {
    protected lateinit var stub: StubServer
    protected val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Read at construction so the zone can be restored after each test.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun startServer() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"))
        stub = TestSupport.startStub()
        // the device's part for the beep: the media player knows the sound's length
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(150, 0) }
    }

    @After
    fun stopServer() {
        // A test may already have stopped the stub; a failure here must not hide the test's result
        // or skip restoring the zone.
        runCatching { stub.stop() }
        TimeZone.setDefault(zone)
    }

    /**
     * In ascending id order, because the stub keeps its scans in a sorted map.
     */
    protected fun serverBibs() = stub.scans().map { it.get("bib").asString }

    protected fun record(main: MainActivity, bib: String) {
        main.findViewById<EditText>(R.id.et_race_bib).setText(bib)
        main.findViewById<Button>(R.id.bt_record_passage).performClick()
    }
}
