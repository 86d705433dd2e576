/*
 * Runs as a foreground Android service that finds a bonded Bluetooth device whose name contains
 * CS3070. It opens an RFCOMM serial link to that device and turns the byte stream into barcode
 * broadcasts. onCreate starts a background HandlerThread only when the adapter exists and is
 * enabled. Each onStartCommand shows the notification and posts a message; the handler for that
 * message loops on connect-and-read until serviceDone is set. Bytes accumulate until a carriage
 * return, then one code is broadcast under BARCODE_ACTION with a date and a millisecond timestamp.
 * onDestroy sets serviceDone, closes the socket to end a blocked read and quits the looper.
 */
package net.sollero.enduscan.network

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.io.IOException
import java.io.InputStream
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

import net.sollero.enduscan.R
import net.sollero.enduscan.activity.SettingActivity
import net.sollero.enduscan.utils.NotificationUtils

class BluetoothService : Service() {
    private val TAG: String = "BluetoothService"
    /**
     * Standard Serial Port Profile UUID used to open the RFCOMM serial channel.
     */
    private val BT_UUID = "00001101-0000-1000-8000-00805F9B34FB"

    private var serviceLooper: Looper? = null
    private var serviceHandler: ServiceHandler? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Written by onDestroy on the main thread and read by the handler thread, so volatile keeps
     * the change visible across threads.
     */
    @Volatile
    private var serviceDone: Boolean = false
    // The socket being read, closed by onDestroy to end a blocked read.
    @Volatile
    private var socket: BluetoothSocket? = null


    /**
     * Runs on the HandlerThread's looper, so the blocking connect and read calls stay off the main
     * thread. handleMessage returns only when no device matches or after serviceDone is set.
     */
    private inner class ServiceHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Only already-paired devices are listed and no discovery runs, so the scanner must be
            // paired beforehand.
            val pairedDevices = mBluetoothAdapter!!.bondedDevices


            // Look for a paired CS3070 scanner
            var macAddress: String? = null
            // After the loop this holds the last bonded device's name, which is what gets logged
            // beside the matched address.
            var name: String = ""
            if (pairedDevices.size > 0) {
                for (device in pairedDevices) {
                    name = device.name ?: ""
                    // If several names match, the last one iterated supplies the address.
                    if (name.contains("CS3070", ignoreCase = true)) macAddress = device.address
                    Log.i(TAG, name)
                }
            }


            // No match ends this message early, skipping the stopSelf call at the end.
            if (macAddress == null) return

            Log.i(TAG, "$name $macAddress")

            val device: BluetoothDevice = mBluetoothAdapter!!.getRemoteDevice(macAddress)
            // Each pass creates a fresh socket and reconnects. A dropped or failed link starts
            // another attempt straight away until serviceDone is set.
            do {
                try {
                    val btSocket: BluetoothSocket =
                        device.createRfcommSocketToServiceRecord(UUID.fromString(BT_UUID))
                    // Published so that onDestroy can close it from the main thread.
                    socket = btSocket

                    //stop discovery process
                    mBluetoothAdapter!!.cancelDiscovery()

                    // A single read returns at most 128 bytes, so one barcode may span several
                    // reads; message accumulates across them.
                    var buffer: ByteArray = ByteArray(128)
                    var bytesRead: Int = -1
                    var message: String = ""
                    // Blocks until the link is up or throws an IOException, which the outer catch
                    // handles.
                    btSocket.connect()

                    //read input data from bluetooth channel
                    val inStream: InputStream = btSocket.inputStream

                    do {
                        try {

                            // At end of stream read returns -1, which makes the String constructor
                            // below throw. A socket closed by onDestroy also throws here. In both
                            // cases the catch sets bytesRead to -1 and the inner loop ends.
                            bytesRead = inStream.read(buffer)
                            // Bytes are decoded with the platform default charset.
                            message += String(buffer, 0, bytesRead)
                            Log.i(TAG, "Il barcode letto è : $message")
                            if (message.contains("\r")) {
                                //a barcode ends with the byte 0D
                                val split: List<String> = message.split("\r")
                                // Only the segment before the final \r is kept. For "123\r\n456\r"
                                // the split gives ["123", "\n456", ""], and index 1 yields
                                // "\n456". Earlier codes in the same chunk and any text after the
                                // last \r are lost when message is cleared.
                                var newData: String = split[split.size - 2]
                                // Drops the line feed that a CR LF terminator leaves at the start
                                // of the following segment.
                                newData = newData.replace("\n", "")
                                Log.d(TAG, "New data = $newData")
                                Log.d(TAG, "Split $split")


                                val now: Calendar = Calendar.getInstance()
                                val ts: Long = now.timeInMillis
                                val date: java.util.Date = Timestamp(System.currentTimeMillis())
                                // The broadcast date holds only the day as yyyy-MM-dd. The time of
                                // the read travels in ts as epoch milliseconds.
                                val formattedDate = SimpleDateFormat("yyyy-MM-dd", Locale.ITALY).format(date)

                                //broadcast the read barcode
                                sendDataToActivity(newData, formattedDate, ts)
                                // The next barcode starts accumulating from empty.
                                message = ""


                            }
                        } catch (e: Exception) {
                            Log.e(TAG, e.localizedMessage, e)
                            bytesRead = -1
                        }


                        //do while input stream is alive
                    } while (bytesRead != -1)

                    // Reached once the inner loop ends; the outer loop then decides whether to
                    // reconnect.
                    btSocket.close()
                } catch (e: IOException) {
                    // A failed connect lands here too, and the outer loop retries with no delay
                    // between attempts.
                    Log.e(TAG, e.localizedMessage, e)
                    // A failed connect closes its socket before the next one is made.
                    socket?.close()
                }
            } while (!serviceDone)

            // Stops the service only if msg.arg1 is the latest start id, so a newer start request
            // keeps it running.
            stopSelf(msg.arg1)
        }
    }


    /**
     * When Bluetooth is missing or off, the thread is never started and serviceHandler stays null.
     * onStartCommand then shows the notification but posts nothing.
     */
    override fun onCreate() {
        val thread = HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_FOREGROUND)

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if(mBluetoothAdapter != null){
            if(mBluetoothAdapter!!.isEnabled){
                thread.start()
                serviceLooper = thread.looper
                serviceHandler = ServiceHandler(thread.looper)
            }
        }

    }



    /**
     * Each start posts one message. While an earlier message's loop is running, later ones wait in
     * the queue behind it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        showNotification()
        val msg = serviceHandler?.obtainMessage()
        if (msg != null) {
            msg.arg1 = startId
            serviceHandler?.sendMessage(msg)
        }
        // The system restarts the service after it is killed, with a null intent.
        return Service.START_STICKY
    }



    override fun onBind(intent: Intent): IBinder? {
        // We don't provide binding, so return null
        return null
    }

    override fun onDestroy() {
        Log.i(TAG, "Service done")
        // Read by the handler thread after its current connection attempt ends; closing the socket
        // ends a blocked read, and the looper stops once the handler returns.
        serviceDone = true
        socket?.close()
        // Quitting discards messages still queued, so start requests waiting behind the running
        // loop never run.
        serviceLooper?.quit()

        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NotificationUtils.NOTIFICATION_ID.FOREGROUND_SERVICE)
    }


    /**
     * Implicit broadcast identified only by its action; receivers filter on BARCODE_ACTION and
     * read the three extras.
     */
    private fun sendDataToActivity(newData: String, formattedDate: String, ts: Long) {
        val barcodeIntent = Intent()
        barcodeIntent.action = BARCODE_ACTION
        barcodeIntent.putExtra(BARCODE_EXTRA, newData)
        barcodeIntent.putExtra(BARCODE_TIME, formattedDate)
        barcodeIntent.putExtra(BARCODE_TIMESTAMP, ts)
        sendBroadcast(barcodeIntent)
    }


    /**
     * Promotes the service to the foreground so the Bluetooth link can stay open. It runs on every
     * start command and reposts under the same notification id.
     */
    private fun showNotification() {
        val notificationIntent = Intent(this, SettingActivity::class.java)
        notificationIntent.action = "it.a5space.enduscan.action.main"
        notificationIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)

        val notificationBuilder: NotificationCompat.Builder
        // From API 26 a notification needs a channel id. NotificationUtils is constructed before
        // the builder that names that channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationUtils(this)
            notificationBuilder = NotificationCompat.Builder(this, "it.a5space.enduscan.bluetoothscanner")
        } else {
            // Older APIs take the builder without a channel id.
            notificationBuilder = NotificationCompat.Builder(this)
        }

        notificationBuilder
            .setSmallIcon(R.drawable.logo_endu_small)
            .setContentTitle(getString(R.string.foreground_service_title))
            .setContentText(getString(R.string.foreground_service_text))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setOngoing(false)
            .setContentIntent(pendingIntent)

        notificationBuilder.color = ContextCompat.getColor(this, R.color.colorPrimary)
        // Must follow each startForegroundService launch promptly, which is why onStartCommand
        // calls this first.
        startForeground(NotificationUtils.NOTIFICATION_ID.FOREGROUND_SERVICE, notificationBuilder.build())

    }


    /**
     * Action and extra keys shared with the receivers of the barcode broadcast; the timestamp
     * extra is a Long.
     */
    companion object {
        const val BARCODE_ACTION = "GET_BARCODE_READ"
        const val BARCODE_EXTRA = "BARCODE_DATA"
        const val BARCODE_TIME = "BARCODE_TIME"
        const val BARCODE_TIMESTAMP = "BARCODE_TIMESTAMP"

    }

}
