// Stand-in for CameraX's Preview.SurfaceProvider and SurfaceRequest: the camera asks for a surface of a
// resolution, and hands it back to the provider's listener when it is done with it.
package camera

import android.util.Size
import android.view.Surface
import java.util.concurrent.Executor
import java.util.function.Consumer

interface SurfaceProvider {
    fun provideSurface(textureOutput: TextureOutput)
}

class TextureOutput(val resolution: Size) {
    lateinit var surface: Surface
    private lateinit var handBack: () -> Unit

    fun provide(surface: Surface, executor: Executor, listener: Consumer<Surface>) {
        this.surface = surface
        handBack = { executor.execute { listener.accept(surface) } }
    }

    /** The camera is done with the surface. */
    fun close() = handBack()
}
