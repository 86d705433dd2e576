/*
 * Robolectric tests of the three ways a bib reaches the app: a Bluetooth reader feeding a
 * foreground service, a GET_BARCODE_READ broadcast to the main screen, and the camera scanner
 * activity. Each test logs in and opens the main screen through TestSupport. It then pushes codes
 * down one path and checks what ended up on the stub server from ServerTest (serverBibs), in the
 * main list or in the local database. Robolectric does not run started services or surfaces by
 * itself, so the tests build the service from its recorded start intent and fire the surface
 * callbacks by hand. Two helpers read private fields by reflection.
 */
package net.sollero.enduscan

import android.Manifest
import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.ConnectivityManager
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Switch
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import net.sollero.enduscan.TestSupport.clickDialog
import net.sollero.enduscan.TestSupport.scans
import net.sollero.enduscan.TestSupport.waitFor
import net.sollero.enduscan.activity.SettingActivity
import net.sollero.enduscan.camera.BarcodeScannerActivity
import net.sollero.enduscan.camera.CameraSource
import net.sollero.enduscan.database.EnduDBHelper
import net.sollero.enduscan.database.TScansLocal
import net.sollero.enduscan.network.BluetoothService
import net.sollero.enduscan.utils.ConstantsUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReadersTest : ServerTest() {
    /** Android's part: the service that the settings screen asked for is created and started. */
    private fun startedService() =
        Robolectric.buildService(BluetoothService::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
            .create().startCommand(0, 1)

    /** The camera that the scanner's camera source opened. */
    private fun camera(scanner: BarcodeScannerActivity): Camera {
        // Reflection on the private fields cameraSource and then camera: renaming either field in
        // the app makes getDeclaredField throw NoSuchFieldException, and every camera test fails
        // here.
        val source = BarcodeScannerActivity::class.java.getDeclaredField("cameraSource").apply { isAccessible = true }.get(scanner)
        return CameraSource::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(source) as Camera
    }

    @Test
    fun bluetoothReaderCodesAreRecordedUntilSwitchedOff() {
        // Granted up front, so this test never shows or answers a permission request for
        // Bluetooth.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(reader).setName("Zebra CS3070")
        val headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")
        shadowOf(headset).setName("Cuffie")
        val nameless = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77")
        // Three bonded devices: one with no name, one with another name, and the reader. Codes are
        // fed only through a socket of the reader.
        shadowOf(adapter).setBondedDevices(setOf(nameless, headset, reader))
        val btSocket = reader.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val socket = shadowOf(btSocket)

        val main = TestSupport.openMain().get()
        val setting = TestSupport.openFromMenu<SettingActivity>(main, R.id.menu_setting)
        setting.findViewById<Switch>(R.id.switchBluetooth).isChecked = true
        // Flipping the switch only records a start request in the shadow application; this builds
        // and starts the service from that recorded intent.
        val service = startedService()
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)

        // Each code ends with a carriage return. The test waits for the first code to reach the
        // server before writing the second.
        socket.inputStreamFeeder.write("123\r".toByteArray())
        waitFor { serverBibs() == listOf("123") }
        socket.inputStreamFeeder.write("4567\r".toByteArray())
        waitFor { scans(main).map { it.bib } .toSet() == setOf("123", "4567") }
        // The server stores dateTime in UTC with a trailing Z. ServerTest sets the default zone to
        // Europe/Rome, so a time sent as local clock time would be off by one or two hours (3 600
        // 000 ms or more) and fail the 60 000 ms check below.
        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ITALY).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val read = utc.parse(stub.scans().first().get("dateTime").asString)!!.time
        assertTrue(Math.abs(System.currentTimeMillis() - read) < 60_000)
        // Eight digits are refused where three and four were accepted. The refusal shows only as
        // the wrong-format toast, and the final server check confirms it was never sent.
        socket.inputStreamFeeder.write("12345678\r".toByteArray())
        waitFor { ShadowToast.showedToast(context.getString(R.string.wrong_format_barcode)) }

        setting.findViewById<Switch>(R.id.switchBluetooth).isChecked = false
        // Unchecking the switch must stop exactly this service; the stop intent names
        // BluetoothService.
        assertEquals(BluetoothService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService.component!!.className)
        // The private looper is read before destroy, so the test can later check that its thread
        // really ends.
        val looper = BluetoothService::class.java.getDeclaredField("serviceLooper").apply { isAccessible = true }.get(service.get()) as Looper
        service.destroy()
        assertFalse(btSocket.isConnected)
        // A code written after the service is destroyed must go nowhere. The wait below lasts
        // until no receiver for GET_BARCODE_READ is registered any more.
        socket.inputStreamFeeder.write("999\r".toByteArray())
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.none { it.intentFilter.hasAction("GET_BARCODE_READ") } }
        // Closing the feeder ends the socket's input stream, so any read still blocked on it
        // returns before the looper thread is awaited.
        socket.inputStreamFeeder.close()
        waitFor { !looper.thread.isAlive }
        assertEquals(listOf("123", "4567"), serverBibs())
    }

    /**
     * Tests the path where Bluetooth must first be turned on. A cancelled request unchecks the
     * switch and starts no service. An accepted request starts the service, and unchecking stops
     * it again.
     */
    @Test
    fun switchAsksToTurnBluetoothOnAndStopsTheServiceItStarted() {
        val main = TestSupport.openMain().get()
        val setting = TestSupport.openFromMenu<SettingActivity>(main, R.id.menu_setting)
        val switch = setting.findViewById<Switch>(R.id.switchBluetooth)
        switch.isChecked = true
        val request = shadowOf(setting).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        shadowOf(setting).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertFalse(switch.isChecked)

        switch.isChecked = true
        shadowOf(setting).receiveResult(shadowOf(setting).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertNotNull(started)
        // the system restarts the sticky service with no intent
        val service = Robolectric.buildService(BluetoothService::class.java, started).create().get()
        // After a restart with a null intent, onStartCommand must still answer START_STICKY
        // without throwing.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2))
        switch.isChecked = false
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService)
    }

    @Test
    fun readerBroadcastIsRecordedOnceAfterRestartAndLeaveIsSafe() {
        val main = TestSupport.openMain()
        // A full stop and restart of the main screen before the broadcast. The server must then
        // hold a single 123, so a receiver left registered from the first start would show up as a
        // second row.
        main.pause().stop().restart().start().resume()
        // setPackage restricts delivery to this app's own receivers; the timestamp extra travels
        // with the code.
        val read = Intent("GET_BARCODE_READ").setPackage(context.packageName)
            .putExtra("BARCODE_DATA", "123").putExtra("BARCODE_TIMESTAMP", System.currentTimeMillis())
        main.get().sendBroadcast(read)
        // Broadcasts are delivered on the main looper, which only runs when idled.
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { main.get().findViewById<View>(R.id.pb_main).visibility == View.GONE }
        assertEquals(listOf("123"), serverBibs())

        // With this preference stored, the same broadcast is sent again and the screen is then
        // torn down. The server must still hold only the first 123.
        context.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE).edit().putString("BARCODE_RECEIVER_EXIT", "BARCODE_RECEIVER_EXIT").apply()
        main.get().sendBroadcast(read)
        shadowOf(Looper.getMainLooper()).idle()
        main.pause().stop().destroy()
        assertEquals(listOf("123"), serverBibs())
    }

    @Test
    fun cameraPermissionIsAskedAndRefusalCloses() {
        val main = TestSupport.openMain().get()
        main.findViewById<Button>(R.id.bt_scan_barcode).performClick()
        // Without the camera permission, the scan button first shows the rationale dialog. Only
        // its positive button leads to a request for CAMERA alone.
        assertEquals(context.getString(R.string.permission_camera_rationale), TestSupport.dialogMessage())
        clickDialog()
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        // A denied result for the camera request code finishes the main screen.
        main.onRequestPermissionsResult(ConstantsUtils.RC_HANDLE_CAMERA_PERM, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(main.isFinishing)
    }

    @Test
    fun cameraScannerSendsGoodCodesOnceAndLightsTheTorch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        // The camera permission, the flash feature and a back-facing camera are all registered
        // before the scanner opens, so it can start a preview and later the torch.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val beeps = mutableListOf<ShadowMediaPlayer>()
        // Every MediaPlayer the app creates is collected here, so that beeps can be counted.
        // ServerTest gives each player a length of 150 ms.
        ShadowMediaPlayer.setCreateListener { _, player -> beeps.add(player) }
        val main = TestSupport.openMain().get()
        main.findViewById<Button>(R.id.bt_scan_barcode).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        // The scanner's start intent carries operator 1 and location 101 from the logged-in
        // session; the same intent then builds the scanner.
        assertEquals(1L, request.intent.getLongExtra("OPERATOR_ID", 0))
        assertEquals(101L, request.intent.getLongExtra("LOCATION_ID", 0))
        val scanner = Robolectric.buildActivity(BarcodeScannerActivity::class.java, request.intent).setup().get()

        val holder = shadowOf(scanner.findViewById<SurfaceView>(R.id.sv_cameraSV)).fakeSurfaceHolder
        // Robolectric surfaces never become ready by themselves, so surfaceCreated is called on
        // every registered callback to let the camera source start its preview.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        val camera = camera(scanner)
        assertTrue(shadowOf(camera).isPreviewing)
        assertEquals(holder, shadowOf(camera).previewDisplay)
        // One preview frame the size of a 640×480 image at 12 bits per pixel: 640*480*3/2 = 460
        // 800 bytes.
        shadowOf(camera).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2))

        scanner.BarcodeScan("123")
        // The same code twice must produce one server row, one "Barcode : 123" toast and exactly
        // one beep.
        scanner.BarcodeScan("123")
        waitFor { serverBibs() == listOf("123") && ShadowToast.showedToast("Barcode : 123") }
        assertEquals(1, beeps.size)
        // 200 ms of looper time covers the 150 ms beep, after which the player must be in the END
        // state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(ShadowMediaPlayer.State.END, beeps.single().state)
        val toasts = ShadowToast.shownToastCount()
        scanner.BarcodeScan("12345678")
        waitFor { ShadowToast.shownToastCount() > toasts }
        // A refused code repeated within 200 ms must add only one toast, not two. The real sleep
        // and idle give a second toast time to appear.
        scanner.BarcodeScan("12345678")
        Thread.sleep(200)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertEquals(context.getString(R.string.wrong_format_barcode), ShadowToast.getTextOfLatestToast())

        // The torch switches on only after the camera reports torch among its supported flash
        // modes.
        shadowOf(camera.parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF)
        scanner.findViewById<ImageButton>(R.id.bt_torch).performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
        assertEquals(context.getString(R.string.flash_on), ShadowToast.getTextOfLatestToast())

        scanner.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        // Back returns RESULT_OK, and after the result the main list holds only 123, not the
        // refused code.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        assertEquals(listOf("123"), scans(main).map { it.bib })
    }

    @Test
    fun cameraGrantedInScannerStartsItWithIdsNoLocalRowHolds() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val main = TestSupport.openMain().get()
        // With no active network, the bib recorded from the main screen stays in the local
        // database unsynced.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        record(main, "10")
        val intent = Intent(context, BarcodeScannerActivity::class.java)
            .putExtra("EVENT_ID", 10L).putExtra("LOCATION_ID", 101L).putExtra("OPERATOR_ID", 1L)
        // The scanner starts without the camera permission, so it shows the rationale itself. The
        // test then grants the permission and reports the result directly to the scanner.
        val scanner = Robolectric.buildActivity(BarcodeScannerActivity::class.java, intent).setup()
        assertEquals(context.getString(R.string.permission_camera_rationale), TestSupport.dialogMessage())
        clickDialog()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        scanner.get().onRequestPermissionsResult(ConstantsUtils.RC_HANDLE_CAMERA_PERM, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()

        val holder = shadowOf(scanner.get().findViewById<SurfaceView>(R.id.sv_cameraSV)).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        assertTrue(shadowOf(camera(scanner.get())).isPreviewing)
        scanner.get().BarcodeScan("11")
        scanner.get().BarcodeScan("12")
        val local = TScansLocal().getScansUnsync(EnduDBHelper(context).writableDatabase)
        assertEquals(listOf("10", "11", "12"), local.map { it.bib!! }.sorted())
        // The two camera scans and the main screen's row must all have different local ids; a
        // scanner reusing the id of an existing row would make this set smaller than three.
        assertEquals(3, local.map { it.id }.toSet().size)
    }
}
