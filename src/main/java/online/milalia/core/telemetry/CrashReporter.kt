package online.milalia.core.telemetry

/**
 * Interface for crash reporting.
 */
interface CrashReporter {
    /**
     * Implementations receive the throwable itself, not a formatted message.
     */
    fun recordException(t: Throwable)
    fun log(message: String)
}
