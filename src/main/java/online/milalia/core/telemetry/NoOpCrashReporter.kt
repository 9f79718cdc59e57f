package online.milalia.core.telemetry

/**
 * No-op implementation of CrashReporter.
 */
class NoOpCrashReporter : CrashReporter {
    /**
     * Drops every exception and log line, so callers never need a null check.
     */
    override fun recordException(t: Throwable) {
        // No-op
    }
    override fun log(message: String) {
        // No-op
    }
}
