/*
 * Login screen that collects a username and password and keeps the login button enabled only while
 * the password field is non-empty. A click stores the credentials on BaseApp and chains three
 * NetworkManager calls: getOperator, then getEditions with the operator's edition id, then
 * getLocations. The results go to Utils.startNewMain. Credentials are saved to SharedPreferences
 * in getOperator's success callback. Each error callback hides the progress indicator and shows an
 * alert with the error message.
 */
package net.sollero.enduscan.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import kotlinx.android.synthetic.main.activity_login.*
import net.sollero.enduscan.BaseApp
import net.sollero.enduscan.R
import net.sollero.enduscan.model.LocationsReloadedResponse
import net.sollero.enduscan.network.NetworkManager
import net.sollero.enduscan.utils.PasswordUtils
import net.sollero.enduscan.utils.Utils

class LoginActivity : AppCompatActivity() {
    lateinit var name: String
    lateinit var pw: String
    var successfulLogin: Boolean = false

    override fun onResume() {
        super.onResume()
        // Hides the progress indicator shown by a click whenever the screen comes back to the
        // front.
        progress.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Created once per onCreate, so every login attempt on this screen writes into the same
        // map, keyed by edition id.
        val map = HashMap<Long, ArrayList<LocationsReloadedResponse>>()

        username.hint = Utils.showAsRequired(getString(R.string.login_username_placeholder))
        password.hint = Utils.showAsRequired(getString(R.string.login_password_placeholder))
        PasswordUtils.addShowPasswordFunction(this, password)

        // Username edits also re-run updateLayout, though the button state depends only on the
        // password.
        username.addTextChangedListener(Utils.getTextListener { updateLayout(this) })

        password.setImeActionLabel(getString(R.string.login_button_title), EditorInfo.IME_ACTION_DONE)
        // The keyboard's Done action clicks the login button; returning false leaves the default
        // editor handling in place.
        password.setOnEditorActionListener { view, i, _ ->
            if (i == EditorInfo.IME_ACTION_DONE) {
                findViewById<Button>(R.id.login).performClick()
            }
            false
        }
        password.addTextChangedListener(Utils.getTextListener { updateLayout(this) })
        login.setOnClickListener {
            progress.visibility = View.VISIBLE
            name = username.text.toString()
            pw = password.text.toString()
            // The credentials are written to BaseApp before the request, so they are set whatever
            // the outcome.
            BaseApp.instance.username = name
            BaseApp.instance.pw = pw
            NetworkManager(this).getOperator(name, pw, { response ->
                val sharedPreferences = getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                editor.putString("USERNAME", name)
                editor.putString("PW", pw)
                editor.apply()
                successfulLogin = true
                Log.d(TAG, "User get logged")
                // With a null response the chain stops here and the progress indicator stays
                // visible.
                if (response != null) {
                    val id = response.id
                    val editionId = response.editionId
                    NetworkManager(this).getEditions(this, editionId, { editionResponse ->
                        if (editionResponse != null) {
                            NetworkManager(this).getLocations(this, id, editionId, { locationsReloaded ->
                                map[editionId] = locationsReloaded
                                Utils.startNewMain(this, editionResponse, map, id)
                            }, { errorMessage ->
                                Log.i(TAG, "Messaggio di errore: $errorMessage")
                                Log.d(TAG, "Errore nella chiamata locations")
                                progress.visibility = View.GONE
                                val builder =
                                    AlertDialog.Builder(this).setTitle(R.string.error_message_title)
                                        .setMessage(errorMessage)
                                builder.setPositiveButton(R.string.ok) { dialog, _ ->
                                    dialog.dismiss()
                                }
                                builder.create().show()
                            })
                        }
                    }, { errorMessage ->
                        Log.i(TAG, "Messaggio di errore: $errorMessage")
                        Log.d(TAG, "Errore nella chiamata editions")
                        progress.visibility = View.GONE
                        val builder =
                            AlertDialog.Builder(this).setTitle(R.string.error_message_title)
                                .setMessage(errorMessage)
                        builder.setPositiveButton(R.string.ok) { dialog, _ ->
                            dialog.dismiss()
                        }
                        builder.create().show()
                    })
                }


            }, { errorMessage ->
                Log.i(TAG, "Messaggio di errore: $errorMessage")
                Log.d(TAG, "Errore nella chiamata login")
                successfulLogin = false
                progress.visibility = View.GONE
                val builder = AlertDialog.Builder(this).setTitle(R.string.error_message_title)
                var errMsg = errorMessage
                // Substring checks run in order, so "Unauthorized" wins if both phrases appear;
                // any other text is shown unchanged.
                if (errorMessage.contains("Unauthorized")) {
                    errMsg = getString(R.string.error_login)
                } else if (errorMessage.contains("Unable to resolve host")) {
                    errMsg = getString(R.string.no_connection)
                }
                builder.setMessage(errMsg)
                builder.setPositiveButton(R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                }
                builder.create().show()
            })
        }
        // Runs once at start so the button begins disabled when the password field is empty.
        updateLayout(this)
    }

    private fun checkIsValidPassword(pwdText: String): Boolean {
        // Only emptiness is checked, so a single space counts as valid.
        return !TextUtils.isEmpty(pwdText)
    }

    /**
     * Looks the views up by id on the given activity; a null container leaves the button
     * untouched.
     */
    private fun updateLayout(container: Activity?) {
        if (container != null) {
            val button = container.findViewById<Button>(R.id.login)
            val passwordEditText = container.findViewById<TextInputEditText>(R.id.password)
            val canClick = checkIsValidPassword(passwordEditText.text.toString())
            button.isEnabled = canClick
        }
    }
    companion object{
        val TAG: String = LoginActivity::class.java.simpleName
    }
}
