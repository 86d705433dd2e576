package net.sollero.enduscan

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import net.sollero.enduscan.stubs.StubServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Starts the stub server on the port of the app's server URL setting; waits while the main looper runs. */
object TestSupport {
    fun startStub(): StubServer =
        StubServer(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).port).start()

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
                intent = shadowOf(activity).nextStartedActivity
                intent != null
            }
        } catch (e: AssertionError) {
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
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
