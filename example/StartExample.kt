package net.sollero.enduscan.example

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.sollero.enduscan.TestSupport
import net.sollero.enduscan.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as a phone would: the stub server on the app's server URL, then SplashActivity,
 * then each activity that the app starts, printing every screen. It types nothing, so with no
 * stored operator it ends on the login screen. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        // The stub has to be listening on the app's server URL before SplashActivity is built,
        // because the splash may query it at once.
        val stub = TestSupport.startStub()
        try {
            var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            while (true) {
                println("== ${activity.javaClass.simpleName}")
                printTexts(activity.findViewById(android.R.id.content))
                // A null here means no further activity was started, as on the login screen when
                // nothing is typed, and ends the walk.
                val next = TestSupport.nextStarted(activity, 5000) ?: break
                @Suppress("UNCHECKED_CAST")
                val screen = Class.forName(next.component!!.className) as Class<Activity>
                // The started intent is passed on, so the next screen gets the same extras the app
                // put on it.
                activity = Robolectric.buildActivity(screen, next).setup().get()
            }
        } finally {
            // The stub is stopped in finally, so a screen that throws still frees the port for the
            // next run.
            stub.stop()
        }
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.visibility == View.VISIBLE) {
            // getResourceEntryName throws for NO_ID, so views without an id print "-".
            val id = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else "-"
            println("   $id: \"${view.text}\"" + if (view.hint != null) " (${view.hint})" else "")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
