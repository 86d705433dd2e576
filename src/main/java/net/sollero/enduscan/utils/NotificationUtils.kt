/*
 * Registers a high-importance notification channel for the Bluetooth scanner as soon as an
 * instance is constructed, using the wrapped context. The init block reads the channel name from
 * string resources and passes it, with the fixed channel ID, to createChannels. That method
 * configures the channel and registers it through a NotificationManager that is fetched once and
 * cached. The nested ACTION and NOTIFICATION_ID companions expose an action string and a
 * notification ID.
 */
package net.sollero.enduscan.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color

import net.sollero.enduscan.R

class NotificationUtils(base: Context?) : ContextWrapper(base) {
    private val CHANNEL_NAME_BLUETOOTH_SCANNER: String

    interface ACTION {
        companion object {
            const val MAIN_ACTION = "it.a5space.enduscan.action.main"
        }
    }

    interface NOTIFICATION_ID {
        companion object {
            const val FOREGROUND_SERVICE = 19901
        }
    }

    companion object {
        const val CHANNEL_ID_BLUETOOTH_SCANNER =
            "it.a5space.enduscan.bluetoothscanner"
    }

    private var mManager: NotificationManager? = null

    private fun createChannels(
        id: String,
        name: CharSequence,
        notificationImportance: Int,
    ) {
        // NotificationChannel exists only from Android 8.0 (API 26), so this class needs that
        // level at runtime.
        val mChannel = NotificationChannel(
            id,
            name,
            notificationImportance
        )
        mChannel.enableVibration(true)
        mChannel.enableLights(false)
        mChannel.lightColor = Color.BLUE
        mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        // Overwrites the importance passed to the constructor, so the channel ends up high
        // importance whatever the argument was.
        mChannel.importance = NotificationManager.IMPORTANCE_HIGH
        manager!!.createNotificationChannel(mChannel)
    }

    /**
     * Looks up the system service on first access and stores it in mManager, and later reads reuse
     * it.
     */
    private val manager: NotificationManager?
        get() {
            if (mManager == null) {
                mManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            }
            return mManager
        }

    /**
     * Runs after mManager is initialised to null above, so the getter's lazy lookup has run by the
     * time createChannels uses it.
     */
    init {
        CHANNEL_NAME_BLUETOOTH_SCANNER = getString(R.string.channel_bluetooth_scanner)

        createChannels(
            CHANNEL_ID_BLUETOOTH_SCANNER,
            CHANNEL_NAME_BLUETOOTH_SCANNER,
            NotificationManager.IMPORTANCE_HIGH
        )
    }

}
