package online.milalia.core.utils

// Error patterns that can be recognised in a player's taps.
enum class ErrorPattern {
    /**
     * Fallback when no other pattern dominates.
     */
    NONE,                 // no dominant pattern
    SYSTEMATIC_EARLY,
    SYSTEMATIC_LATE,
    INCREASING_DRIFT,
    JAGGED_RHYTHM,
    TRIPLE_IDENTICAL,
    PAUSE_SHORT,
    PAUSE_LONG,
    RED_GROWING,
    BLUE_GROWING,
}
