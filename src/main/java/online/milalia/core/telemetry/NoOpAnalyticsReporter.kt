package online.milalia.core.telemetry

/**
 * No-op implementation of AnalyticsReporter.
 */
class NoOpAnalyticsReporter : AnalyticsReporter {
    override fun logEvent(name: String, params: Map<String, Any>) {
        // No-op
    }
}
