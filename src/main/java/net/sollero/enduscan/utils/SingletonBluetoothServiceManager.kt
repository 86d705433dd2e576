/*
 * Holds one process-wide flag recording whether the Bluetooth service runs.
 */
package net.sollero.enduscan.utils

open class SingletonBluetoothServiceManager {
    companion object{
        var isBluetoothServiceRunning = false
    }
}
