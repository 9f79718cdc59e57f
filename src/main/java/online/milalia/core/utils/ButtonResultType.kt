package online.milalia.core.utils

// ButtonResultType — result of a single button press:
//
//  NONE        = no result
//  EARLY       = pressed too early
//  LATE        = pressed too late
//  TRUE_THREE  = a clean three
enum class ButtonResultType {
    /**
     * NONE stands for a press with no result; only TRUE_THREE counts as a clean three.
     */
    NONE, EARLY, LATE, TRUE_THREE
}
