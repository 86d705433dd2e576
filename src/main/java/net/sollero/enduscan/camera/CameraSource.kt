/*
 * Opens the first camera whose facing matches, applies the requested focus mode and frame rate
 * where the device supports them, and turns each NV21 preview buffer into a Frame for the
 * detector. The Builder writes into one instance and build returns that same instance, so start
 * uses whatever the setters left. start and stop are synchronized and share the single camera
 * field, which tells start whether to open anything. release stops the camera and then also
 * releases the detector given to the builder.
 */
package net.sollero.enduscan.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.Camera
import android.util.Log
import android.view.SurfaceHolder

import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame

import java.io.IOException
import java.nio.ByteBuffer

/**
 * Opens the camera with the chosen facing, previews on a surface and hands every preview frame to
 * the detector as an NV21 frame.
 */
@Suppress("DEPRECATION")
class CameraSource private constructor(private val detector: Detector<*>) {
    private var focusMode: String? = null
    private var facing: Int = Camera.CameraInfo.CAMERA_FACING_BACK
    private var requestedFps: Float = 30f
    private var camera: Camera? = null

    class Builder(context: Context, detector: Detector<*>) {
        private val cameraSource = CameraSource(detector)

        fun setFocusMode(mode: String): Builder = apply { cameraSource.focusMode = mode }
        fun setFacing(facing: Int): Builder = apply { cameraSource.facing = facing }
        fun setRequestedFps(fps: Float): Builder = apply { cameraSource.requestedFps = fps }
        fun build(): CameraSource = cameraSource
    }

    /** Starts the preview on the holder; while the camera is open a second start keeps it. */
    @Synchronized
    fun start(holder: SurfaceHolder): CameraSource {
        if (camera != null) return this
        val info = Camera.CameraInfo()
        // Each index is checked in turn; getCameraInfo refills the one shared info object, so
        // facing is compared right after each fill.
        val cameraId = (0 until Camera.getNumberOfCameras()).firstOrNull {
            Camera.getCameraInfo(it, info)
            info.facing == facing
        } ?: throw IOException("Nessuna fotocamera con facing $facing")
        val opened = Camera.open(cameraId)
        val parameters = opened.parameters
        focusMode?.let { if (parameters.supportedFocusModes?.contains(it) == true) parameters.focusMode = it }
        // Preview fps ranges are in thousandths of a frame per second, so 30f becomes 30000 and
        // picks the first listed range containing it, for example 15000..30000; if no range
        // matches, the camera keeps its default range.
        val fps = (requestedFps * 1000).toInt()
        parameters.supportedPreviewFpsRange?.firstOrNull { fps in it[0]..it[1] }?.let {
            parameters.setPreviewFpsRange(it[0], it[1])
        }
        parameters.previewFormat = ImageFormat.NV21
        opened.parameters = parameters
        // Read back after the parameters are applied and captured once, so every frame is built
        // with the size the camera actually uses.
        val size = opened.parameters.previewSize
        opened.setPreviewDisplay(holder)
        // Runs on every preview frame; ByteBuffer.wrap shares the callback's array rather than
        // copying it.
        opened.setPreviewCallback { data, _ ->
            detector.receiveFrame(
                Frame.Builder().setImageData(ByteBuffer.wrap(data), size.width, size.height, ImageFormat.NV21).build()
            )
        }
        opened.startPreview()
        // Stored only after the preview has started, so the early return in start applies only to
        // a running camera.
        camera = opened
        Log.i(TAG, "Fotocamera $cameraId avviata")
        return this
    }

    @Synchronized
    fun stop() {
        camera?.apply {
            // The callback is cleared first, so no frame reaches the detector once stop has begun.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    fun release() {
        stop()
        detector.release()
    }

    /**
     * Does nothing when no camera is open or the mode is not in the supported list; a null list
     * counts as unsupported.
     */
    fun setFlashMode(mode: String) {
        camera?.let {
            val parameters = it.parameters
            if (parameters.supportedFlashModes?.contains(mode) == true) {
                parameters.flashMode = mode
                it.parameters = parameters
            }
        }
    }

    companion object {
        private const val TAG = "CameraSource"
    }
}
