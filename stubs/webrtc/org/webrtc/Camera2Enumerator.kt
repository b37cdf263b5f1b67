/*
 * Stand-in for org.webrtc's camera classes: Camera2Enumerator, the capturer interfaces and
 * SurfaceTextureHelper. The served org.webrtc needs Android-only native libraries, which no JVM
 * here loads. Camera names and facing come from the Android CameraManager, as in the real
 * enumerator, so a device without a camera lists none; the capturer delivers no frames.
 */
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

class Camera2Enumerator(private val context: Context) {
    private val cameraManager: CameraManager
        get() = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    val deviceNames: Array<String>
        get() = cameraManager.cameraIdList

    fun isFrontFacing(deviceName: String): Boolean =
        cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING) ==
            CameraCharacteristics.LENS_FACING_FRONT

    fun createCapturer(
        deviceName: String,
        eventsHandler: CameraVideoCapturer.CameraEventsHandler?,
    ): CameraVideoCapturer = Camera2Capturer(this, deviceName)
}

interface VideoCapturer {
    val isScreencast: Boolean
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, applicationContext: Context, capturerObserver: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler
    interface CameraSwitchHandler

    fun switchCamera(switchEventsHandler: CameraSwitchHandler?)
}

/** Captures from one camera name; switchCamera moves on to the enumerator's next camera. */
private class Camera2Capturer(
    private val enumerator: Camera2Enumerator,
    var cameraName: String,
) : CameraVideoCapturer {
    private var observer: CapturerObserver? = null
    private var capturing = false

    override val isScreencast = false

    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, applicationContext: Context, capturerObserver: CapturerObserver) {
        observer = capturerObserver
    }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        check(observer != null) { "CameraCapturer must be initialized before calling startCapture." }
        capturing = true
    }

    override fun stopCapture() { capturing = false }

    override fun dispose() { stopCapture() }

    override fun switchCamera(switchEventsHandler: CameraVideoCapturer.CameraSwitchHandler?) {
        val names = enumerator.deviceNames
        if (names.size < 2) return
        cameraName = names[(names.indexOf(cameraName) + 1) % names.size]
    }
}

class SurfaceTextureHelper private constructor(val threadName: String) {
    fun dispose() {}

    companion object {
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper = SurfaceTextureHelper(threadName)
    }
}
