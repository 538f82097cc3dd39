/*
 * Stand-in for CameraX's Camera2 interop (androidx.camera is not served here): the Camera2 id of
 * a camera.
 */
package androidx.camera.camera2.interop

import androidx.camera.core.CameraInfo

class Camera2CameraInfo private constructor(val cameraId: String) {
    companion object {
        @JvmStatic
        fun from(info: CameraInfo) = Camera2CameraInfo(info.cameraId)
    }
}
