/*
 * Loads a map model by name and passes it, or the load exception, to the callback on the main
 * dispatcher; activeJob is reset afterward.
 */
package app.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProcessingContext.fetchMapCoroutine(
    mapName: String,
    callback: ResultCallback
) {
    try {
        try {
            val mapModel = this.loadMap(mapName)
            withContext(Dispatchers.Main) { deliverMap(callback, mapModel) }
        } catch (ex: Exception) {
            withContext(Dispatchers.Main) { deliverMapError(callback, ex) }
        }
    } finally {
        this.activeJob = null
    }
}
