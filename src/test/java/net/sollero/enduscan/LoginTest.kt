package net.sollero.enduscan

import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import net.sollero.enduscan.activity.LoginActivity
import net.sollero.enduscan.activity.SplashActivity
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
class LoginTest {

    @Test
    fun splashWithoutStoredOperatorOpensLoginAfterDelay() {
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
        assertFalse(button.isEnabled)
        password.setText("segreta")
        assertTrue(button.isEnabled)
        password.setText("")
        assertFalse(button.isEnabled)
    }
}
