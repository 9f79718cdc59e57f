/*
 * Holds metrics for the current and previous sessions side by side, plus personal-record data, and
 * derives an overall verdict from how many metrics improved.
 */
package online.milalia.features.main.domain

data class SessionComparisonStats(
    val hasPrevious: Boolean,
    val improvedCount: Int,
    val scmPaceCurrent: Double,
    val scmPacePrevious: Double,
    val earlyErrCurrentMs: Double,
    val earlyErrPreviousMs: Double,
    val lateErrCurrentMs: Double,
    val lateErrPreviousMs: Double,
    val hitRateCurrent: Int,
    val hitRatePrevious: Int,
    val bestTrio: List<String>,
    val isPersonalRecord: Boolean,
    val personalRecordMs: Long
) {
    val overallBetter: Boolean get() = improvedCount >= 3
    /**
     * Both flags are false only when improvedCount is exactly 2; for example 0 or 1 gives worse,
     * and 3 or more gives better.
     */
    val overallWorse: Boolean get() = improvedCount <= 1
}
