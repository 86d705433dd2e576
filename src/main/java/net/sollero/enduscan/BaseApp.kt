/*
 * Holds app-wide session values (access token, username, password) and tracks whether the app is
 * in the foreground or background. onCreate publishes the instance through the companion object
 * and registers a memory callback. That callback marks the app as backgrounded when its UI is
 * hidden. Setting appIsInBackground from true to false calls NetworkManager.refreshLoginOperator.
 */
package net.sollero.enduscan

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.text.TextUtils
import androidx.multidex.MultiDexApplication
import net.sollero.enduscan.network.NetworkManager

class BaseApp : MultiDexApplication() {
    var accessToken: String? = ""
        set(value) {
            // A null or empty token is stored as "", so reads never return null.
            field = if (TextUtils.isEmpty(value)) {
                ""
            } else {
                value
            }
        }
    var username: String = ""
    var pw: String = ""
    var appIsInBackground: Boolean = true
        set(isInBackground) {
            // Hooks run only on a real change: true then false calls appGoesForeground, while
            // repeated assignments of the same value do nothing.
            if (field != isInBackground) {
                if (isInBackground) {
                    appGoesBackground()
                } else {
                    appGoesForeground()
                }
            }
            field = isInBackground
        }

    override fun onCreate() {
        super.onCreate()
        // instance is lateinit, so reading BaseApp.instance before this line throws.
        instance = this
        registerComponentCallbacks(MemoryBoss())

    }

    private fun appGoesForeground() {
        NetworkManager(this).refreshLoginOperator {
        }
    }

    private fun appGoesBackground() {

    }

    inner class MemoryBoss : ComponentCallbacks2 {
        override fun onLowMemory() {}

        override fun onTrimMemory(level: Int) {
            // Only the UI-hidden level flips the flag; every other trim level is ignored.
            if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                appIsInBackground = true
            }
        }

        override fun onConfigurationChanged(newConfig: Configuration) {}
    }

    companion object {
        lateinit var instance: BaseApp
            private set
    }
}
