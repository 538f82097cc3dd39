/*
 * Stand-in for CameraX's PreviewView (androidx.camera is not served here): the view a Preview
 * shows its frames in. No frames are drawn; it shows the plain background it is given.
 */
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    var implementationMode: ImplementationMode = ImplementationMode.PERFORMANCE
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}

    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }
}
