/*
 * Wraps CameraX to list cameras, run a preview bound to a caller's lifecycle, and save JPEG photos
 * under the app's files directory. It has two capture paths: capture() reuses the ImageCapture
 * bound by a successful start(), while captureStandalone() binds its own hand-driven lifecycle on
 * the capture thread, retries the bind, blocks for the photo and then unbinds. The fields
 * provider, imageCapture and state are shared by both paths, and captureBusy keeps at most one
 * capture in flight across them. Camera binding is done on the main thread through
 * runOnMainBlocking or onMain, and capture results reach callers through posts to the main
 * handler.
 */
package com.elvano.smartscale.sdk

import android.content.Context
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.io.File
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class CameraController(private val context: Context) {
    /**
     * Set by start, stop, release and a failed onMain wait; capture() only proceeds while this is
     * PREVIEWING, and captureStandalone never changes it.
     */
    var state: CameraState = CameraState.IDLE
        private set

    private var provider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Claimed with compareAndSet before any capture and cleared on every exit path (saved, error,
     * thrown, bind failure), so a second request fails at once with CAMERA_CAPTURE_BUSY instead of
     * queueing.
     */
    internal val captureBusy = AtomicBoolean(false)
    /**
     * A single daemon thread that receives preview-capture callbacks and runs the whole standalone
     * flow, so its sleeps and blocking waits stay off the main thread.
     */
    private val captureExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "camera-capture").apply { isDaemon = true }
    }

    /**
     * Refreshes the provider through synchronizedProvider, which blocks the calling thread until
     * CameraX is ready; any exception, including a shutdown timeout, becomes CAMERA_ENUM_FAILED.
     */
    fun list(): SdkResult<List<CameraDeviceInfo>> {
        return runCatching {
            val p = synchronizedProvider()
            provider = p
            p.availableCameraInfos.map { info ->
                val facing = when (info.lensFacing) {
                    CameraSelector.LENS_FACING_FRONT -> "FRONT"
                    CameraSelector.LENS_FACING_BACK -> "BACK"
                    else -> "EXTERNAL"
                }
                // This Camera2 id is the same key that start() and selectCameraId match on.
                val cameraId = Camera2CameraInfo.from(info).cameraId
                CameraDeviceInfo(
                    cameraId,
                    "Camera $cameraId",
                    facing,
                    listOf("PREVIEW"),
                )
            }
        }.fold(
            onSuccess = { SdkResult.success(it) },
            onFailure = { SdkResult.failure("CAMERA_ENUM_FAILED", it.message ?: "Unable to enumerate cameras") },
        )
    }

    // Recreates the provider when its cached camera list no longer matches the system's.
    private fun synchronizedProvider(): ProcessCameraProvider {
        val current = ProcessCameraProvider.getInstance(context).get()
        val systemIds = context.getSystemService(CameraManager::class.java)
            .cameraIdList
            .toSet()
        val cachedIds = current.availableCameraInfos
            .map { Camera2CameraInfo.from(it).cameraId }
            .toSet()
        // Compares only the sets of ids; for example, plugging in a USB camera adds an id to
        // systemIds but not to cachedIds, so the provider is shut down and fetched again.
        if (systemIds == cachedIds) return current

        // Waits at most 5 seconds; a timeout throws out of this method, and callers turn it into a
        // failure result or a retry.
        current.shutdown().get(5, TimeUnit.SECONDS)
        return ProcessCameraProvider.getInstance(context).get()
    }

    /**
     * Asynchronous: state becomes OPENING at once, and the listener runs on the main executor, so
     * binding and the callback both happen on the main thread. It uses the provider as is, without
     * the id refresh done by list().
     */
    fun start(
        cameraId: String,
        target: PreviewView,
        owner: LifecycleOwner,
        callback: (SdkResult<CameraState>) -> Unit,
    ) {
        state = CameraState.OPENING
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            runCatching {
                val p = future.get()
                provider = p
                p.availableCameraInfos.firstOrNull {
                    Camera2CameraInfo.from(it).cameraId == cameraId
                } ?: throw IllegalStateException("Camera ID is no longer available")
                // Removes earlier preview or standalone use cases so only this preview and capture
                // pair stays bound.
                p.unbindAll()

                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(target.surfaceProvider)
                }
                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()
                val selector = CameraSelector.Builder()
                    .addCameraFilter { filtered ->
                        filtered.filter { Camera2CameraInfo.from(it).cameraId == cameraId }
                    }
                    .build()

                p.bindToLifecycle(owner, selector, preview, capture)
                // Assigned only after the bind succeeds, so capture() never sees a use case that
                // failed to bind.
                imageCapture = capture
                state = CameraState.PREVIEWING
                callback(SdkResult.success(state))
            }.onFailure {
                // Cleared so that a later capture() reports CAMERA_NOT_PREVIEWING rather than
                // using a stale use case.
                imageCapture = null
                state = CameraState.ERROR
                callback(SdkResult.failure("CAMERA_PREVIEW_FAILED", it.message ?: "Unable to start camera preview"))
            }
        }, ContextCompat.getMainExecutor(context))
    }

    fun capture(includeBase64: Boolean, callback: (SdkResult<CameraCaptureResult>) -> Unit) {
        // The whole check runs on the main thread, where start's listener also writes these
        // fields; every callback outcome is delivered on the main thread too.
        mainHandler.post {
            val activeCapture = imageCapture
            if (state != CameraState.PREVIEWING || activeCapture == null) {
                callback(SdkResult.failure("CAMERA_NOT_PREVIEWING", "Camera preview is not active"))
                return@post
            }
            // Checked after the preview test, so an inactive preview reports NOT_PREVIEWING even
            // while another capture is busy.
            if (!captureBusy.compareAndSet(false, true)) {
                callback(SdkResult.failure("CAMERA_CAPTURE_BUSY", "A capture is already in progress"))
                return@post
            }

            val file = newCaptureFile()
            try {
                activeCapture.takePicture(
                    ImageCapture.OutputFileOptions.Builder(file).build(),
                    captureExecutor,
                    object : ImageCapture.OnImageSavedCallback {
                        override fun onImageSaved(results: ImageCapture.OutputFileResults) {
                            // Cleared before buildResult, so a new capture may start while this
                            // file is still being read and encoded on the capture thread.
                            captureBusy.set(false)
                            val result = buildResult(file, includeBase64)
                            mainHandler.post { callback(result) }
                        }

                        override fun onError(exception: ImageCaptureException) {
                            captureBusy.set(false)
                            file.delete()
                            mainHandler.post {
                                callback(
                                    SdkResult.failure(
                                        "CAMERA_CAPTURE_FAILED",
                                        exception.message ?: "Failed to capture photo",
                                    ),
                                )
                            }
                        }
                    },
                )
            } catch (error: Throwable) {
                captureBusy.set(false)
                file.delete()
                callback(SdkResult.failure("CAMERA_CAPTURE_FAILED", error.message ?: "Failed to capture photo"))
            }
        }
    }

    /**
     * With an active preview this defers to capture(). Otherwise it claims the flag on the
     * caller's thread, then on the capture thread it binds with retries, takes the photo blocking,
     * unbinds, and posts the result. The camera is left unbound afterwards.
     */
    fun captureStandalone(
        cameraId: String?,
        includeBase64: Boolean,
        callback: (SdkResult<CameraCaptureResult>) -> Unit,
    ) {
        if (state == CameraState.PREVIEWING && imageCapture != null) {
            capture(includeBase64, callback)
            return
        }
        if (!captureBusy.compareAndSet(false, true)) {
            mainHandler.post {
                callback(SdkResult.failure("CAMERA_CAPTURE_BUSY", "A capture is already in progress"))
            }
            return
        }

        captureExecutor.execute {
            val binding = bindStandaloneWithRetry(cameraId)
            if (binding == null) {
                captureBusy.set(false)
                mainHandler.post {
                    callback(SdkResult.failure("CAMERA_NO_DEVICE", "No available camera found"))
                }
                return@execute
            }

            val file = newCaptureFile()
            val result = runCatching { takePictureBlocking(binding.capture, file, includeBase64) }.getOrElse {
                SdkResult.failure("CAMERA_CAPTURE_FAILED", it.message ?: "Failed to capture photo")
            }
            // Teardown errors are ignored so the capture result is still delivered.
            runCatching {
                runOnMainBlocking {
                    binding.provider.unbindAll()
                    binding.owner.destroy()
                }
            }
            // These are the two codes for which takePictureBlocking leaves the file behind;
            // buildResult deletes its own file on its failures, and a success keeps it.
            if (result.code == "CAMERA_CAPTURE_FAILED" || result.code == "CAMERA_CAPTURE_TIMEOUT") {
                file.delete()
            }
            // Released only after teardown, so the next standalone capture cannot bind while this
            // one still holds the camera.
            captureBusy.set(false)
            mainHandler.post { callback(result) }
        }
    }

    /**
     * Each attempt refreshes the provider, picks an id, and builds a fresh owner and ImageCapture
     * before binding on the main thread. A failure unbinds, destroys that owner and sleeps 500 ms
     * times the attempt number; with 10 attempts that is 500+1000+...+4500 = 22500 ms of sleep
     * before returning null.
     */
    private fun bindStandaloneWithRetry(cameraId: String?): StandaloneBinding? {
        for (attempt in 0 until STANDALONE_BIND_MAX_ATTEMPTS) {
            var owner: StandaloneLifecycleOwner? = null
            try {
                val p = synchronizedProvider()
                provider = p
                val targetId = selectCameraId(p.availableCameraInfos, cameraId)
                    ?: throw IllegalStateException("No available camera")
                val lifecycleOwner = StandaloneLifecycleOwner()
                owner = lifecycleOwner
                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()
                runOnMainBlocking {
                    // The owner is resumed before binding so CameraX can open the camera as soon
                    // as the use case is bound.
                    lifecycleOwner.resume()
                    p.unbindAll()
                    val selector = CameraSelector.Builder()
                        .addCameraFilter { filtered ->
                            filtered.filter { Camera2CameraInfo.from(it).cameraId == targetId }
                        }
                        .build()
                    p.bindToLifecycle(lifecycleOwner, selector, capture)
                }
                return StandaloneBinding(p, lifecycleOwner, capture)
            } catch (_: Throwable) {
                runCatching {
                    runOnMainBlocking {
                        // This uses the field, which still holds an earlier provider if
                        // synchronizedProvider threw during this attempt.
                        provider?.unbindAll()
                        owner?.destroy()
                    }
                }
                // Linear backoff between attempts.
                if (attempt < STANDALONE_BIND_MAX_ATTEMPTS - 1) {
                    Thread.sleep(STANDALONE_BIND_BACKOFF_MS * (attempt + 1))
                }
            }
        }
        return null
    }

    /**
     * Must run off the main thread: callbacks go to the main executor, so awaiting the latch on
     * the main thread would block them and always end in a timeout.
     */
    private fun takePictureBlocking(
        capture: ImageCapture,
        file: File,
        includeBase64: Boolean,
    ): SdkResult<CameraCaptureResult> {
        val latch = CountDownLatch(1)
        val error = AtomicReference<ImageCaptureException>()
        runOnMainBlocking {
            capture.takePicture(
                ImageCapture.OutputFileOptions.Builder(file).build(),
                ContextCompat.getMainExecutor(context),
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(results: ImageCapture.OutputFileResults) {
                        latch.countDown()
                    }

                    override fun onError(exception: ImageCaptureException) {
                        error.set(exception)
                        latch.countDown()
                    }
                },
            )
        }
        // A timeout returns CAMERA_CAPTURE_TIMEOUT, which captureStandalone uses to delete the
        // file.
        if (!latch.await(CAPTURE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            return SdkResult.failure("CAMERA_CAPTURE_TIMEOUT", "Timed out waiting for capture result")
        }
        // The error is set before countDown, so the latch makes it visible here after await
        // returns.
        error.get()?.let { exception ->
            return SdkResult.failure("CAMERA_CAPTURE_FAILED", exception.message ?: "Failed to capture photo")
        }
        return buildResult(file, includeBase64)
    }

    /**
     * An explicit id is returned only if present, with no fallback to other cameras. With no id it
     * prefers external, then back, then front, then any camera; given one front and one back
     * camera, it returns the back id.
     */
    private fun selectCameraId(infos: List<CameraInfo>, cameraId: String?): String? {
        if (cameraId != null) {
            return infos.firstOrNull { Camera2CameraInfo.from(it).cameraId == cameraId }?.let { cameraId }
        }
        for (facing in listOf(
            CameraSelector.LENS_FACING_EXTERNAL,
            CameraSelector.LENS_FACING_BACK,
            CameraSelector.LENS_FACING_FRONT,
        )) {
            infos.firstOrNull { it.lensFacing == facing }?.let {
                return Camera2CameraInfo.from(it).cameraId
            }
        }
        return infos.firstOrNull()?.let { Camera2CameraInfo.from(it).cameraId }
    }

    private fun newCaptureFile(): File {
        val dir = File(context.filesDir, "photos/captures").apply { mkdirs() }
        // The random UUID name keeps concurrent or repeated captures from overwriting each other.
        return File(dir, "capture-${UUID.randomUUID()}.jpg")
    }

    /**
     * Reads the file, checks the JPEG markers, reads only the image bounds and optionally
     * Base64-encodes the bytes; a read failure or bad markers deletes the file and returns
     * CAMERA_CAPTURE_FAILED.
     */
    internal fun buildResult(file: File, includeBase64: Boolean): SdkResult<CameraCaptureResult> {
        val bytes = runCatching { file.readBytes() }.getOrElse {
            file.delete()
            return SdkResult.failure("CAMERA_CAPTURE_FAILED", it.message ?: "Failed to read captured photo")
        }
        // JPEG must start with the SOI marker and end with the EOI marker.
        val validJpeg = bytes.size >= 4 &&
                bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() &&
                bytes[bytes.size - 2] == 0xFF.toByte() && bytes[bytes.size - 1] == 0xD9.toByte()
        // For example, an empty or 3-byte file fails the size check before any marker is read.
        if (!validJpeg) {
            file.delete()
            return SdkResult.failure("CAMERA_CAPTURE_FAILED", "Captured file is not a valid JPEG")
        }

        // Decoding bounds only fills outWidth and outHeight without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // NO_WRAP yields one line with no inserted newlines.
        val base64 = if (includeBase64) Base64.encodeToString(bytes, Base64.NO_WRAP) else null
        return SdkResult.success(
            CameraCaptureResult(file.absolutePath, base64, bounds.outWidth, bounds.outHeight),
        )
    }

    /**
     * Runs on the main thread through onMain, so a call from another thread waits up to 5 seconds.
     * Clearing imageCapture first makes capture() fail with NOT_PREVIEWING; the provider is kept
     * for later calls.
     */
    fun stop(): SdkResult<CameraState> {
        return onMain {
            runCatching {
                imageCapture = null
                provider?.unbindAll()
                state = CameraState.STOPPED
            }.fold(
                onSuccess = { SdkResult.success(state) },
                onFailure = {
                    state = CameraState.ERROR
                    SdkResult.failure("CAMERA_STOP_FAILED", it.message ?: "Unable to stop camera")
                },
            )
        }
    }

    /**
     * The result is discarded and unbind errors are ignored; dropping the provider makes the next
     * list or standalone bind fetch it again.
     */
    fun release() {
        onMain {
            runCatching { provider?.unbindAll() }
            imageCapture = null
            provider = null
            state = CameraState.IDLE
            SdkResult.success(state)
        }
    }

    /**
     * Runs inline on the main thread, since waiting there for its own post would deadlock.
     * Otherwise it waits up to 10 seconds; a throw from the block or a timeout is rethrown to
     * callers, which catch it, and a timed-out task may still run later.
     */
    private fun <T> runOnMainBlocking(block: () -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        return FutureTask(Callable(block)).also { mainHandler.post(it) }.get(10, TimeUnit.SECONDS)
    }

    /**
     * For stop and release, whose blocks catch their own errors, a failure here means the 5-second
     * wait timed out or was interrupted, which also sets state to ERROR.
     */
    private fun onMain(block: () -> SdkResult<CameraState>): SdkResult<CameraState> {
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        return runCatching {
            FutureTask(Callable(block)).also { mainHandler.post(it) }.get(5, TimeUnit.SECONDS)
        }.getOrElse {
            state = CameraState.ERROR
            SdkResult.failure("CAMERA_THREAD_FAILED", it.message ?: "Camera main-thread operation failed")
        }
    }

    private companion object {
        const val STANDALONE_BIND_MAX_ATTEMPTS = 10
        const val STANDALONE_BIND_BACKOFF_MS = 500L
        const val CAPTURE_TIMEOUT_MS = 15_000L
    }

    /**
     * Carries what the standalone teardown needs: the provider to unbind and the owner to destroy.
     */
    private data class StandaloneBinding(
        val provider: ProcessCameraProvider,
        val owner: StandaloneLifecycleOwner,
        val capture: ImageCapture,
    )

    /**
     * Its lifecycle is driven by hand: resumed just before binding, and destroyed after the
     * capture or after a failed bind. One instance is made per attempt, and its state changes
     * always run inside runOnMainBlocking.
     */
    private class StandaloneLifecycleOwner : LifecycleOwner {
        private val registry = LifecycleRegistry(this)
        override val lifecycle: Lifecycle get() = registry

        fun resume() {
            registry.currentState = Lifecycle.State.RESUMED
        }

        fun destroy() {
            registry.currentState = Lifecycle.State.DESTROYED
        }
    }
}
