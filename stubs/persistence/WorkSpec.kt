// Stand-in for WorkManager's WorkSpec (the fields the work-info mapping reads) and its next-run rule.
package persistence

import work.BackoffPolicy
import work.WorkData

class WorkSpecRecord(
    val id: String,
    val state: Int,
    val tagList: List<String> = emptyList(),
    val progressList: List<WorkData> = emptyList(),
    val periodInterval: Long = 0,
    val periodFlex: Long = 0,
    val initialDelay: Long = 0,
    val runAttemptCount: Int = 0,
    val backoffPolicy: BackoffPolicy = BackoffPolicy.EXPONENTIAL,
    val backoffDelay: Long = 30_000,
    val lastEnqueueTime: Long = 0,
    val periodCount: Int = 0,
    val scheduleOffset: Long = 0,
    val constraints: Any? = null,
    val outputData: WorkData = WorkData.EMPTY,
    val stopReason: Int = 0,
    val generation: Int = 0,
)

object ScheduleCalculator {
    /**
     * Backed-off work runs its backoff (the delay times the attempts, or doubled per attempt; at most five
     * hours) after the last enqueue; periodic work's first run its initial delay after it, later runs an
     * interval after it; one-time work its initial delay after it.
     */
    fun nextRunTime(
        isBackedOff: Boolean,
        runAttemptCount: Int,
        backoffPolicy: BackoffPolicy,
        backoffDelay: Long,
        lastEnqueueTime: Long,
        periodCount: Int,
        isPeriodic: Boolean,
        initialDelay: Long,
        flexDuration: Long,
        intervalDuration: Long,
        scheduleOffset: Long,
    ): Long = lastEnqueueTime + when {
        isBackedOff -> minOf(
            18_000_000L,
            if (backoffPolicy == BackoffPolicy.LINEAR) backoffDelay * runAttemptCount
            else (backoffDelay * Math.pow(2.0, runAttemptCount - 1.0)).toLong(),
        )
        isPeriodic && periodCount > 0 -> intervalDuration
        else -> initialDelay
    }
}
