/*
 * Stand-in for the CameraX core classes this SDK calls (androidx.camera is not served here), on
 * top of the framework's CameraManager. The camera device itself is a plain stand-in: a capture
 * writes a blank frame of the sensor's size as a JPEG file.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.concurrent.Executor

/** One camera as the framework describes it; lensFacing uses CameraSelector's values. */
class CameraInfo(val cameraId: String, val characteristics: CameraCharacteristics) {
    val lensFacing: Int get() = characteristics.get(CameraCharacteristics.LENS_FACING) ?: CameraSelector.LENS_FACING_EXTERNAL
}

fun interface CameraFilter {
    fun filter(cameraInfos: List<CameraInfo>): List<CameraInfo>
}

class CameraSelector private constructor(private val filters: List<CameraFilter>) {
    fun filter(cameraInfos: List<CameraInfo>): List<CameraInfo> = filters.fold(cameraInfos) { infos, f -> f.filter(infos) }

    class Builder {
        private val filters = mutableListOf<CameraFilter>()
        fun addCameraFilter(filter: CameraFilter) = apply { filters += filter }
        fun build() = CameraSelector(filters.toList())
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
        const val LENS_FACING_EXTERNAL = 2
    }
}

/** A use case is bound to one camera and one lifecycle owner at a time. */
abstract class UseCase {
    var camera: CameraInfo? = null
    var owner: LifecycleOwner? = null
}

class Preview private constructor() : UseCase() {
    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }

    /** Where preview frames go; PreviewView is one. */
    interface SurfaceProvider

    class Builder {
        fun build() = Preview()
    }
}

class ImageCaptureException(message: String) : Exception(message)

class ImageCapture private constructor(val captureMode: Int) : UseCase() {
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val info = camera
        val lifecycleOwner = owner
        if (info == null || lifecycleOwner == null) {
            executor.execute { callback.onError(ImageCaptureException("Not bound to a valid Camera")) }
            return
        }
        if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            executor.execute { callback.onError(ImageCaptureException("Camera is closed")) }
            return
        }
        val size = info.characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)
        val frame = Bitmap.createBitmap(size?.width ?: 640, size?.height ?: 480, Bitmap.Config.ARGB_8888)
        frame.eraseColor(Color.BLACK)
        val saved = runCatching { options.file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        frame.recycle()
        executor.execute {
            saved.fold(
                onSuccess = { callback.onImageSaved(OutputFileResults(options.file)) },
                onFailure = { callback.onError(ImageCaptureException(it.message ?: "Unable to save image")) },
            )
        }
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedFile: File)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    class Builder {
        private var captureMode = CAPTURE_MODE_MINIMIZE_LATENCY
        fun setCaptureMode(mode: Int) = apply { captureMode = mode }
        fun build() = ImageCapture(captureMode)
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}
