package online.milalia.core.utils

/**
 * Measurement scales of the stopwatch.
 *
 * [abbr] — short unit label ("s", "ds", "cs", "ms").
 */
enum class Accuracy (
    val abbr: String
) {
    /**
     * Declaration order runs from coarsest to finest unit, so ordinal comparisons follow
     * precision.
     */
    SECONDS      ("s"),
    DECISECONDS  ("ds"),
    CENTISECONDS ("cs"),
    MILLISECONDS ("ms"),
}
