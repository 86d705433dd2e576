package net.sollero.enduscan

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.view.SurfaceView
import android.widget.Button
import android.widget.ImageButton
import android.widget.Switch
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import net.sollero.enduscan.TestSupport.clickDialog
import net.sollero.enduscan.TestSupport.scans
import net.sollero.enduscan.TestSupport.waitFor
import net.sollero.enduscan.activity.SettingActivity
import net.sollero.enduscan.camera.BarcodeScannerActivity
import net.sollero.enduscan.camera.CameraSource
import net.sollero.enduscan.network.BluetoothService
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

    @Test
    fun bluetoothReaderCodesAreRecordedUntilSwitchedOff() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(reader).setName("Zebra CS3070")
        val headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")
        shadowOf(headset).setName("Cuffie")
        shadowOf(adapter).setBondedDevices(setOf(headset, reader))
        val socket = shadowOf(reader.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))

        val main = TestSupport.openMain().get()
        val setting = TestSupport.openFromMenu<SettingActivity>(main, R.id.menu_setting)
        setting.findViewById<Switch>(R.id.switchBluetooth).isChecked = true
        val service = startedService()
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)

        socket.inputStreamFeeder.write("123\r".toByteArray())
        waitFor { serverBibs() == listOf("123") }
        socket.inputStreamFeeder.write("4567\r".toByteArray())
        waitFor { scans(main).map { it.bib } .toSet() == setOf("123", "4567") }
        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ITALY).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val read = utc.parse(stub.scans().first().get("dateTime").asString)!!.time
        assertTrue(Math.abs(System.currentTimeMillis() - read) < 60_000)
        socket.inputStreamFeeder.write("12345678\r".toByteArray())
        waitFor { ShadowToast.showedToast(context.getString(R.string.wrong_format_barcode)) }

        setting.findViewById<Switch>(R.id.switchBluetooth).isChecked = false
        assertEquals(BluetoothService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService.component!!.className)
        service.destroy()
        socket.inputStreamFeeder.write("999\r".toByteArray())
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.none { it.intentFilter.hasAction("GET_BARCODE_READ") } }
        socket.inputStreamFeeder.close()
        assertEquals(listOf("123", "4567"), serverBibs())
    }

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
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
        switch.isChecked = false
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService)
    }

    @Test
    fun cameraPermissionIsAskedAndRefusalCloses() {
        val main = TestSupport.openMain().get()
        main.findViewById<Button>(R.id.bt_scan_barcode).performClick()
        assertEquals(context.getString(R.string.permission_camera_rationale), TestSupport.dialogMessage())
        clickDialog()
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        main.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(main.isFinishing)
    }

    @Test
    fun cameraScannerSendsGoodCodesOnceAndLightsTheTorch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        var beeps = 0
        ShadowMediaPlayer.setCreateListener { _, _ -> beeps++ }
        val main = TestSupport.openMain().get()
        main.findViewById<Button>(R.id.bt_scan_barcode).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(1L, request.intent.getLongExtra("OPERATOR_ID", 0))
        assertEquals(101L, request.intent.getLongExtra("LOCATION_ID", 0))
        val scanner = Robolectric.buildActivity(BarcodeScannerActivity::class.java, request.intent).setup().get()

        val holder = shadowOf(scanner.findViewById<SurfaceView>(R.id.sv_cameraSV)).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        val source = BarcodeScannerActivity::class.java.getDeclaredField("cameraSource").apply { isAccessible = true }.get(scanner)
        val camera = CameraSource::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(source) as Camera
        assertTrue(shadowOf(camera).isPreviewing)
        assertEquals(holder, shadowOf(camera).previewDisplay)
        shadowOf(camera).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2))

        scanner.BarcodeScan("123")
        scanner.BarcodeScan("123")
        waitFor { serverBibs() == listOf("123") && ShadowToast.showedToast("Barcode : 123") }
        assertEquals(1, beeps)
        val toasts = ShadowToast.shownToastCount()
        scanner.BarcodeScan("12345678")
        waitFor { ShadowToast.shownToastCount() > toasts }
        scanner.BarcodeScan("12345678")
        Thread.sleep(200)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertEquals(context.getString(R.string.wrong_format_barcode), ShadowToast.getTextOfLatestToast())

        shadowOf(camera.parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF)
        scanner.findViewById<ImageButton>(R.id.bt_torch).performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
        assertEquals(context.getString(R.string.flash_on), ShadowToast.getTextOfLatestToast())

        scanner.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        assertEquals(listOf("123"), scans(main).map { it.bib })
    }
}
