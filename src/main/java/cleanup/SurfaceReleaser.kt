package cleanup

import android.graphics.SurfaceTexture
import android.view.Surface
import java.util.function.Consumer

/** Releases the Surface and its SurfaceTexture when the camera hands the surface back. */
class SurfaceReleaser(private val surface: Surface, val kind: Int, private val texture: SurfaceTexture) : Consumer<Surface> {
    override fun accept(returned: Surface) {
        surface.release()
        texture.release()
    }
}
