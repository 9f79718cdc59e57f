/*
 * Declares an event-logging contract where params defaults to an empty map when omitted.
 */
package online.milalia.core.telemetry

/**
 * Analytics interface.
 */
interface AnalyticsReporter {
    fun logEvent(name: String, params: Map<String, Any> = emptyMap())
}
