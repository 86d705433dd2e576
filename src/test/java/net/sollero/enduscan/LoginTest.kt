/*
 * Robolectric tests of the login flow against the stub server: routing from the splash with and
 * without a stored operator, enabling the login button from the password field, and successful and
 * refused logins. Logins go through TestSupport.login, started screens are followed with
 * TestSupport.nextStarted, and dialog texts are read with TestSupport.dialogMessage.
 */
package net.sollero.enduscan

import android.content.Context
import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import net.sollero.enduscan.activity.LoginActivity
import net.sollero.enduscan.activity.MainActivity
import net.sollero.enduscan.activity.SplashActivity
import net.sollero.enduscan.model.EditionResponse
import net.sollero.enduscan.model.LocationsReloadedResponse
import net.sollero.enduscan.model.OperatorResponse
import net.sollero.enduscan.utils.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest : ServerTest() {
    /**
     * Stores an operator as the last one logged in; only the password varies between tests, and it
     * decides whether the stub accepts the stored login.
     */
    private fun storeOperator(password: String) = PreferencesManager.saveLastOperator(context,
        OperatorResponse(1, 10, "mario", password, "mario@example.org", "3330000001", true))

    @Test
    fun splashWithoutStoredOperatorOpensLoginAfterDelay() {
        // Polls every 20 ms for up to 6 s, because the login screen is started only after a delay;
        // the assertion below requires at least 1.5 s to have passed.
        val created = System.currentTimeMillis()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var started = shadowOf(splash).nextStartedActivity
        while (started == null && System.currentTimeMillis() < created + 6000) {
            Thread.sleep(20)
            started = shadowOf(splash).nextStartedActivity
        }
        assertTrue(System.currentTimeMillis() - created >= 1500)
        assertNotNull(started)
        assertEquals(LoginActivity::class.java.name, started.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun loginButtonFollowsPassword() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val button = login.findViewById<Button>(R.id.login)
        val password = login.findViewById<TextInputEditText>(R.id.password)
        assertEquals("Nome utente *", login.findViewById<TextInputEditText>(R.id.username).hint.toString())
        // With an empty password the button is disabled, and it follows every later change of the
        // text in both directions.
        assertFalse(button.isEnabled)
        password.setText("segreta")
        assertTrue(button.isEnabled)
        password.setText("")
        assertFalse(button.isEnabled)
    }

    @Test
    fun loginReachesMainWithEditionLocationsAndOperator() {
        // The started intent must carry edition 10, the three locations of that edition and
        // operator id 1, as the stub serves them.
        val main = TestSupport.nextStarted(TestSupport.login("mario", "rossi"))!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(10L, (main.getSerializableExtra("EDITION") as EditionResponse).id)
        @Suppress("UNCHECKED_CAST")
        val locations = main.getSerializableExtra("HashMapLocations") as HashMap<Long, ArrayList<LocationsReloadedResponse>>
        assertEquals(setOf("Partenza", "Ristoro", "Arrivo"), locations[10L]!!.map { it.name }.toSet())
        assertEquals(1L, main.getLongExtra("OPERATOR_ID", -1))
    }

    @Test
    fun wrongPasswordShowsLoginError() {
        val login = TestSupport.login("mario", "sbagliata")
        assertEquals(context.getString(R.string.error_login), TestSupport.dialogMessage())
        // Waiting 500 ms with no screen started shows that a refused login stays on the login
        // screen.
        assertEquals(null, TestSupport.nextStarted(login, 500))
    }

    @Test
    fun storedOperatorLogsInFromSplash() {
        storeOperator("rossi")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, TestSupport.nextStarted(splash)!!.component!!.className)
    }

    @Test
    fun refusedStoredOperatorIsLoggedOut() {
        // The stub refuses this password, so the splash shows the auth error instead of opening
        // main.
        storeOperator("cambiata")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(context.getString(R.string.error_auth), TestSupport.dialogMessage())
        TestSupport.clickDialog()
        // Clicking the error dialog runs the logout, which must have removed LAST_LOGIN before the
        // login screen opens.
        assertFalse(context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).contains("LAST_LOGIN"))
        assertEquals(LoginActivity::class.java.name, TestSupport.nextStarted(splash)!!.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
