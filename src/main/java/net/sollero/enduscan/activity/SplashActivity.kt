/*
 * Shows a fading logo, then either resumes the saved operator's session or sends the user to the
 * login screen. With a stored operator it chains three network calls: login, then the edition,
 * then the locations for that edition. Each call starts inside the previous call's success
 * callback, and only full success opens the main screen. Any failure shows a dialog; without a
 * stored operator, login opens after a delay.
 */
package net.sollero.enduscan.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import java.util.Timer
import java.util.TimerTask
import net.sollero.enduscan.BaseApp
import net.sollero.enduscan.R
import net.sollero.enduscan.model.LocationsReloadedResponse
import net.sollero.enduscan.network.NetworkManager
import net.sollero.enduscan.utils.PreferencesManager
import net.sollero.enduscan.utils.Utils

class SplashActivity : AppCompatActivity() {

    /**
     * Set to true by the login success callback and to false by its failure callback.
     */
    private var successfulLogin : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Stops any animation on the logo and sets it transparent, then fades it to full opacity
        // over 500 ms; the null listener drops any earlier animator listener.
        findViewById<ImageView>(R.id.iv_logo)?.animation?.cancel()
        findViewById<ImageView>(R.id.iv_logo)?.clearAnimation()
        findViewById<ImageView>(R.id.iv_logo)?.alpha = 0f
        findViewById<ImageView>(R.id.iv_logo)?.animate()?.alpha(1f)?.setDuration(500)?.setListener(null)

        // Created once before the calls; it gets one entry, keyed by edition id, only when the
        // locations call succeeds.
        val locationsMap = HashMap<Long, ArrayList<LocationsReloadedResponse>>()
        val operator = PreferencesManager.getLastOperator(applicationContext)
        if (operator != null) {
            val name = operator.name
            val password = operator.password
            // The credentials are copied to the app instance before the request, so they are set
            // even if login then fails.
            BaseApp.instance.username = operator.name
            BaseApp.instance.pw = operator.password
            NetworkManager(this).getOperator(name, password, {

                // The login succeeded, so the credentials are written to the "PREFERENCES" file;
                // apply() saves them asynchronously.
                val userPreferences = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE)
                val preferencesEditor = userPreferences.edit()
                preferencesEditor.putString("USERNAME", name)
                preferencesEditor.putString("PW", password)
                preferencesEditor.apply()
                successfulLogin = true

                Log.d(TAG, "User get logged")
                // If the login body is null, nothing more runs and the splash stays on screen.
                it?.let { login ->
                    val operatorId = login.id
                    val editionId = login.editionId

                    // A null edition response also ends the chain quietly, with no dialog.
                    NetworkManager(this).getEditions(this,editionId, { editionResponse ->
                        editionResponse?.let { edition ->
                            NetworkManager(this).getLocations(this,operatorId, editionId, {
                                // For example, an editionId of 7 gives the map {7 to the returned
                                // locations list}.
                                locationsMap[editionId] = it
                                // logged in with edition and locations: open the main screen
                                Utils.startNewMain(this, edition, locationsMap, operatorId)
                            }, { errorLocs ->
                                Log.i(TAG, "Messaggio di errore: $errorLocs")
                                Log.d(TAG, "Errore nella chiamata locations")
                                // This dialog only closes itself; the user stays on the splash
                                // screen.
                                AlertDialog.Builder(this)
                                    .setTitle(R.string.error_message_title)
                                    .setMessage(errorLocs)
                                    .setPositiveButton(R.string.ok) { d, _ ->
                                        d.dismiss()
                                    }
                                    .create()
                                    .show()
                            })
                        }
                    }, { error ->
                        Log.i(TAG, "Messaggio di errore: $error")
                        Log.d(TAG, "Errore nella chiamata editions")
                        AlertDialog.Builder(this)
                            .setTitle(R.string.error_message_title)
                            .setMessage(error)
                            .setPositiveButton(R.string.ok) { d, _ ->
                                d.dismiss()
                            }
                            .create()
                            .show()
                    })
                }
            }, { error ->
                Log.i(TAG, "Messaggio di errore: $error")
                Log.d(TAG, "Errore nella chiamata login")
                successfulLogin = false
                // The error text picks the dialog. "Unable to resolve host" gives the
                // network-failure title and the no-connection message. "Unauthorized" gives the
                // generic title with the auth message. Any other error shows its raw text.
                AlertDialog.Builder(this)
                    .setTitle(if (error.contains("Unable to resolve host")) R.string.network_failure else R.string.error_message_title)
                    .setMessage(if (error.contains("Unable to resolve host")) getString(R.string.no_connection) else if (error.contains("Unauthorized")) getString(R.string.error_auth) else error)
                    .setPositiveButton(R.string.ok) { d, _ ->
                        d.dismiss()
                        // Only these two errors log the user out and close the activity; any other
                        // error leaves the splash screen open.
                        if (error.contains("Unable to resolve host") || error.contains("Unauthorized")) {
                            val userPreferences = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE)
                            Utils.appLogout(this, userPreferences)
                            finish()
                        }
                    }
                    .create()
                    .show()
            })
        } else {
            val intent = Intent(this, LoginActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP }
            // After 1500 ms, run() starts login on the timer's thread and finishes the splash, so
            // Back does not return to it.
            Timer(TAG + " Start Login", false).schedule(object : TimerTask() {
            override fun run() {
                startActivity(intent)
                finish()
            } }, 1500)
        }
    }

    companion object{
        /**
         * Used as the log tag and as the prefix of the timer thread's name.
         */
        const val TAG = "SplashActivity"
    }
}
