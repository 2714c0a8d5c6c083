// Stand-in for WorkManager's Data, WorkInfo, WorkInfo.PeriodicityInfo and BackoffPolicy: the fields the
// work-info mapping reads and writes. States are numbers (1: enqueued).
package work

import java.util.UUID

data class WorkData(val values: Map<String, Any?>) {
    companion object {
        val EMPTY = WorkData(emptyMap())
    }
}

data class Periodicity(val repeatInterval: Long, val flexInterval: Long)

enum class BackoffPolicy { EXPONENTIAL, LINEAR }

data class WorkStatus(
    val id: UUID,
    val state: Int,
    val tags: Set<String>,
    val outputData: WorkData,
    val progress: WorkData,
    val runAttemptCount: Int,
    val generation: Int,
    val constraints: Any?,
    val initialDelay: Long,
    val periodicity: Periodicity?,
    val nextScheduleTime: Long,
    val stopReason: Int,
)
