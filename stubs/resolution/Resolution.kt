// Stand-in for CameraX's ResolutionStrategy and ResolutionSelector: a bound size with a fallback rule (0 none,
// 1 closest higher then lower, 2 closest higher, 3 closest lower then higher, 4 closest lower), and a
// selector holding one.
package resolution

import android.util.Size

data class ResolutionPolicy(val boundSize: Size?, val fallbackRule: Int) {
    companion object {
        val DEFAULT = ResolutionPolicy(null, 0)
    }
}

open class ResolutionPicker(open val policy: ResolutionPolicy?)
