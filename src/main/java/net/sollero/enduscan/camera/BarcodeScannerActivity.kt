package net.sollero.enduscan.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.hardware.Camera
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

import java.util.Calendar
import java.util.Date

import net.sollero.enduscan.R
import net.sollero.enduscan.database.EnduDBHelper
import net.sollero.enduscan.database.TScansLocal
import net.sollero.enduscan.database.TScansServer
import net.sollero.enduscan.model.ScanResponse
import net.sollero.enduscan.utils.ConstantsUtils
import net.sollero.enduscan.utils.Utils

class BarcodeScannerActivity : AppCompatActivity(), BarcodeScanListener, SurfaceHolder.Callback {
    private lateinit var detector: BarcodeDetector
    // CAMERA COMPONENTS
    private lateinit var cameraSource: CameraSource
    private var flashLightStatus = false
    private lateinit var surfHolder: SurfaceHolder
    private var mIsBarcodeAlreadyRead: Boolean = false // boolean var for when multiple scan is disabled

    var counter: Int = 0
    private lateinit var wrongFormatBarcode: ArrayList<String>
    private lateinit var lastBarcode: String

    private var editionId: Long = 0
    private var locationId: Long = 0
    private var operatorId: Long = 0
    private var idCounter: Long = 0
    private lateinit var db: SQLiteDatabase

    /*
 * ON CREATE
 * called when the activity is created
 *
 * @param savedInstanceState :
 *          It is a bundle containing the activity's previously saved expenditure
 *          state. If the application has never run before, the Bundle
 *          is empty.
 */
    private var lastDetect: Long = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode_scanner)

        val b = intent.extras
        if (b != null) {
            editionId = if (b.containsKey("EVENT_ID")) {
                b.getLong("EVENT_ID")
            } else 0
            locationId = if (b.containsKey("LOCATION_ID")) {
                b.getLong("LOCATION_ID")
            } else 0

            operatorId = if (b.containsKey("OPERATOR_ID")) {
                b.getLong("OPERATOR_ID")
            } else 0
            // db, idCounter, wrongFormatBarcode and lastBarcode are only initialised when the
            // intent has extras; without extras the lateinit fields stay unset and the first scan
            // or flash toggle would fail.
            db = EnduDBHelper(this).writableDatabase
            // idCounter is read once here, one past the highest id of either table as in
            // recordPassage, and then incremented locally after each saved scan, so ids are
            // assigned in sequence for this activity's lifetime.
            idCounter = maxOf(TScansServer().getNextId(db), TScansLocal().getNextId(db))

            wrongFormatBarcode = ArrayList()
            lastBarcode = ""
            lastDetect = System.currentTimeMillis()
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                setupControls()
            } else {
                Utils.requestCameraPermission(this)
            }

            val isFlashLightAvailable: Boolean =
                packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)

            val torchButton = findViewById<ImageButton>(R.id.bt_torch)
            torchButton.setOnClickListener {
                //flash light button onClick Event
                if (isFlashLightAvailable) {
                    if (flashLightStatus) {
                        flashLightOff()
                        Toast.makeText(this, getString(R.string.flash_off), Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        flashLightOn()
                        Toast.makeText(this, getString(if (flashLightStatus) R.string.flash_on else R.string.flash_not_available), Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.flash_not_available),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * cameraSource is only initialised by setupControls, which runs only when permission was
     * granted in onCreate.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        surfHolder = holder
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                cameraSource.start(holder)
            }
        } catch (ex: Exception) {
            // A failed start releases the camera so it is not left held by this activity.
            cameraSource.release() //release the camera dues to failure
            Log.w(TAG, "Something went wrong:\n $ex")
        }
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int
    ) { //surface changed
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        //camera source stop
        cameraSource.stop()
    }

    /*
     * Barcode processor interface
     * it is invoke by detector on barcode detection
     */
    private val processor = object : Detector.Processor<Barcode> {
        override fun release() {}
        override fun receiveDetections(detections: Detector.Detections<Barcode>?) {
            if (detections != null && detections.detectedItems.size() != 0) {
                val barcodeSparseArray: SparseArray<Barcode> = detections.detectedItems
                // Only the first detected item is used when several barcodes are in the frame at
                // once.
                val code = barcodeSparseArray.valueAt(0).displayValue.toString()
                BarcodeScan(code) //invoke by detector. get the barcode in input and handle it
                Log.i("BarcodeScannerActivity", "Tempo al detect: ${System.currentTimeMillis()}")
            }
        }
    }

    /*
 * Setup of camera
 * called to set up the camera component
 */

    private fun setupControls() {
        //Prepare detector and camera source and add listener for qr code
        detector = BarcodeDetector.Builder(this@BarcodeScannerActivity)
            .build()
        cameraSource =
            CameraSource.Builder(this@BarcodeScannerActivity, detector)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedFps(15f)
                .build()
        val cameraSV: SurfaceView = findViewById(R.id.sv_cameraSV)!!
        cameraSV.holder.addCallback(this@BarcodeScannerActivity)
        detector.setProcessor(processor)
    }

    /*
 * OnRequestPremissionsResult
 * When the user receives the permissions request
 * it is invoked
 */

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {

        // RC_HANDLE_CAMERA_PERM is the request code this handler expects for the camera permission.
        // On grant the activity is recreated with its own intent, so that onCreate runs
        // setupControls with the permission in place.
        if (requestCode == ConstantsUtils.RC_HANDLE_CAMERA_PERM) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_SHORT).show()
                recreate()
            } else {
                Toast.makeText(this, R.string.permission_camera_rationale, Toast.LENGTH_SHORT)
                    .show()
                // Without camera permission the scanner cannot work, so the activity closes.
                finish()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /*
 * BARCODE SCAN
 * function called when a barcode is detected
 * it shows a toast with the barcode number and
 * it adds the barcode to the list of barcode scanned
 */
    override fun BarcodeScan(barcode: String?) {
        if (barcode != null) {
            // mIsBarcodeAlreadyRead lets only one detection at a time through; every path below
            // sets it back to false before returning, either directly or in addMultipleScan.
            if (barcode.isNotEmpty() && !mIsBarcodeAlreadyRead) { // if the code is not empty and not is disabled the multiple scan
                mIsBarcodeAlreadyRead =
                    true // boolean set to enable the multiple scan, for none scan repetition when multiple scan is disabled
                val s = barcode.replace("\n", "")
                // Strings longer than 7 characters are treated as wrong-format codes: they are
                // never saved, only a toast is shown, and the read flag is cleared right away so
                // scanning can continue.
                if (s.length > 7) {
                    // A code not yet in wrongFormatBarcode resets counter to 0, so the first
                    // sighting of each new wrong code shows one toast; a repeat of a listed code
                    // leaves counter above 0 and stays silent.
                    if (!wrongFormatBarcode.contains(s)) counter = 0
                    val th: Thread = object : Thread() {
                        override fun run() {
                            runOnUiThread {
                                counter++
                                wrongFormatBarcode.add(s)
                                Toast.makeText(
                                    this@BarcodeScannerActivity,
                                    R.string.wrong_format_barcode,
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }
                    }
                    // counter is incremented on the UI thread inside the posted block, so several
                    // detections arriving before it runs can each see 0 and each start a toast.
                    if (counter == 0) th.start()
                    mIsBarcodeAlreadyRead = false
                } else {
                    // A code equal to lastBarcode is saved again only when more than 5000 ms have
                    // passed since the last saved scan; within that window it is dropped and the
                    // read flag is cleared.
                    val passed5Seconds = System.currentTimeMillis() - lastDetect > 5000
                    if (lastBarcode != s) {
                        addMultipleScan(s)
                    } else if (passed5Seconds) {
                        addMultipleScan(s)
                    } else {
                        mIsBarcodeAlreadyRead = false
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "BarcodeScannerActivity"
    }

    /*
 * ADD MULTIPLE SCAN
 * function called when multiple scan is active
 * it shows a toast and add the code to the list
 *
 * @param code: barcode to add
 */
    private fun addMultipleScan(barcode: String) {
        // add time


        val myCalendar = Calendar.getInstance() //System Date
        val actualTime = myCalendar.timeInMillis
        val c: Date = Calendar.getInstance().time
        Log.i(TAG, "LOCAL:$c")
        // The timestamp is the local time converted to UTC, with the space swapped for "T" and a
        // trailing "Z", giving an ISO 8601 style string.
        val currentDate: String = Utils.getLocal2UTC(c).replace(" ", "T") + "Z"
        Log.i(TAG, "UTC:$currentDate")

        lateinit var response: ScanResponse
        val mediaPlayer = MediaPlayer.create(this, R.raw.accomplished)
        mediaPlayer.setOnCompletionListener { it.release() }
        mediaPlayer.start() // barcode ready

        val th: Thread = object : Thread() {
            override fun run() {
                runOnUiThread {
                    Toast.makeText(
                        this@BarcodeScannerActivity,
                        "Barcode : $barcode",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
        }
        th.start()


        // send the scan object.
        // fromServer == false LOCAL STATUS
        if (editionId != 0L && locationId != 0L && operatorId != 0L) {
            response = ScanResponse(
                idCounter,
                editionId,
                locationId,
                operatorId,
                barcode,
                currentDate,
                fromServer = false,
                modified = false
            )
            // The response is built with fromServer = false, marking it as local until the send
            // succeeds.
            Utils.sendScan(this, db, response, null)

        }
        // Clearing the flag, then updating lastBarcode and lastDetect, is what lets the duplicate
        // check in BarcodeScan compare against this scan.
        mIsBarcodeAlreadyRead = false
        lastBarcode = barcode
        lastDetect = actualTime
        idCounter += 1
    }

    private fun flashLightOn() {
        try {
            // The camera source is started again on the stored surface before the torch mode is
            // set; any failure leaves flashLightStatus unchanged.
            cameraSource.start(surfHolder)
            cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH)

            flashLightStatus = true
        } catch (e: Exception) {
        }
    }

    private fun flashLightOff() {
        try {
            cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF)
            flashLightStatus = false
        } catch (e: Exception) {
        }
    }

    override fun onPause() {
        // The torch is turned off before pausing so it does not stay lit in the background.
        flashLightOff()
        super.onPause()
    }
    
     override fun onBackPressed() {
    Log.i(TAG, "OnBackPressed BarcodeScannerActivity")
    // Leaving with Back always reports RESULT_OK with an empty intent, whatever was scanned.
    setResult(Activity.RESULT_OK, Intent())
    finish()
    }
}
