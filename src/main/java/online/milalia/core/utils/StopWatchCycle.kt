/*
 * Three stopwatch lifecycle stages: start, running and stop.
 */
package online.milalia.core.utils

enum class StopWatchCycle {
    ON_START, IS_RUNNING, ON_STOP,
}
