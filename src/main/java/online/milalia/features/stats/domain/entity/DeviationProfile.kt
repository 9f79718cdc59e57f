/*
 * Holds two Double deviation measures, medianMs and stdPct, with no validation of either.
 */
package online.milalia.features.stats.domain.entity

data class DeviationProfile(
    val medianMs: Double,
    val stdPct: Double
)
