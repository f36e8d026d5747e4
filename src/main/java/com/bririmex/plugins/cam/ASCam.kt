/*
 * Drives camera 0 through the old Camera API and streams its preview frames into the native
 * engine. If CAMERA is missing, init asks for it on the UI thread. startCam records the request in
 * m_started but opens the camera only with permission, so a grant that arrives later through
 * onRequestPermissionsResult completes the start. Each frame is copied into one direct buffer and
 * passed with the sensor orientation, and then an upload is scheduled on the core thread. stopCam
 * clears the callback before stopping and releasing, so no frame arrives at a released camera.
 */
package com.bririmex.plugins.cam

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bririmex.core.ASActivity
import com.bririmex.core.ASCamWrapper
import com.bririmex.core.ASCore
import com.bririmex.core.ASNativeCore
import java.nio.ByteBuffer

/**
 * The camera plugin, loaded by name in ASCore.initCam when use_cam_plugin is set. It asks for
 * CAMERA, and between startCam and stopCam hands each preview frame (NV21) of camera 0 to the
 * engine, which uploads it on the core thread.
 */
class ASCam : ASCamWrapper {
    private var m_activity: ASActivity? = null
    var m_camera: Camera? = null
    // A start asked for before the permission is granted runs once it is.
    private var m_started = false

    override fun init(activity: ASActivity) {
        m_activity = activity
        if (!hasPermission(activity)) {
            activity.runOnUiThread {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
            }
        }
    }

    override fun startCam() {
        m_started = true
        val activity = m_activity ?: return
        // An already open camera or a missing permission returns here, but m_started stays set.
        if (m_camera != null || !hasPermission(activity)) return
        try {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(0, info)
            val camera = Camera.open(0)
            val size = camera.parameters.previewSize
            // NV21 is a full-size luma plane plus a quarter-size interleaved chroma plane, so a
            // 640x480 preview needs 640*480*3/2 = 460800 bytes.
            val buffer = ByteBuffer.allocateDirect(size.width * size.height * 3 / 2)
            // The preview runs only with a target; the frames come through the callback.
            camera.setPreviewTexture(SurfaceTexture(0))
            camera.setPreviewCallback { data, _ ->
                buffer.clear()
                // clear resets the position so that each frame is written from the start. The copy
                // is capped at the buffer's capacity, so a larger frame is cut short and never
                // overflows.
                buffer.put(data, 0, minOf(data.size, buffer.capacity()))
                ASNativeCore.setCamImageData(size.width, size.height, buffer, info.orientation)
                ASCore.callCore(ASNativeCore::uploadCamImage)
            }
            camera.startPreview()
            m_camera = camera
        } catch (e: Exception) {
            // Any failure to open or configure the camera is reported and m_camera stays null, so
            // the next startCam tries again.
            ASCore.sendBug(e)
        }
    }

    override fun stopCam() {
        m_started = false
        val camera = m_camera ?: return
        // Nulling the field first lets a later startCam open a new camera.
        m_camera = null
        camera.setPreviewCallback(null)
        camera.stopPreview()
        camera.release()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        if (requestCode != REQUEST_CAMERA) return false
        // Only the first result is checked, since CAMERA is the only permission asked for. A grant
        // that arrives after stopCam does not start the camera.
        if (m_started && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) startCam()
        return true
    }

    private fun hasPermission(activity: ASActivity) =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    companion object {
        const val REQUEST_CAMERA = 7301
    }
}
