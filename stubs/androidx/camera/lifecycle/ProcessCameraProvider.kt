/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera is not served here). One provider
 * a process; it reads the cameras from CameraManager when it is created and keeps that list until
 * shutdown. Use cases are bound to a lifecycle owner and unbound when that owner is destroyed.
 */
package androidx.camera.lifecycle

import android.content.Context
import android.hardware.camera2.CameraManager
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor(context: Context) {
    val availableCameraInfos: List<CameraInfo> = context.getSystemService(CameraManager::class.java).let { manager ->
        manager.cameraIdList.map { CameraInfo(it, manager.getCameraCharacteristics(it)) }
    }
    private val bound = mutableListOf<UseCase>()

    /**
     * Returns nothing here, unlike CameraX, whose bindToLifecycle returns the Camera that the use
     * cases were bound to.
     */
    @Synchronized
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase) {
        require(owner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "Trying to bind to a destroyed lifecycle" }
        val camera = selector.filter(availableCameraInfos).firstOrNull()
            ?: throw IllegalArgumentException("No available camera can be found")
        useCases.forEach {
            require(it.camera == null || it.owner === owner) { "Use case is already bound to another lifecycle" }
            it.camera = camera
            it.owner = owner
            if (it !in bound) bound += it
        }
        owner.lifecycle.addObserver(LifecycleEventObserver { source, event ->
            if (event == Lifecycle.Event.ON_DESTROY) unbind(bound.filter { it.owner === source })
        })
    }

    @Synchronized
    fun unbindAll() = unbind(bound.toList())

    @Synchronized
    private fun unbind(useCases: List<UseCase>) {
        useCases.forEach { it.camera = null; it.owner = null }
        bound -= useCases.toSet()
    }

    fun shutdown(): ListenableFuture<Void?> {
        synchronized(Companion) { if (instance === this) instance = null }
        unbindAll()
        return Futures.immediateFuture(null)
    }

    companion object {
        private var instance: ProcessCameraProvider? = null

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = synchronized(this) {
            Futures.immediateFuture(instance ?: ProcessCameraProvider(context.applicationContext).also { instance = it })
        }
    }
}
