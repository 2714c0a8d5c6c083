// Stand-in for CameraX's CameraXExecutors: an executor that runs each task at once on the caller's thread.
package concurrent

import java.util.concurrent.Executor

object CameraExecutors {
    fun directExecutor() = Executor { it.run() }
}
