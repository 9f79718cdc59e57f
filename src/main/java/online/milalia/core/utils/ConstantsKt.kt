package online.milalia.core.utils

// define constants for portrait/landscape modes
const val orientationMode = "Orientaion Mode"
/**
 * Paired with orientationMode as possible values under that name.
 */
const val portraitMode = "Portrait Mode"
const val landscapeMode = "Landscape Mode"

const val deflectionLength = 3

// Attempt duration bounds, in milliseconds.
const val maxAttemptDuration = 4_000L
/**
 * Attempts are bounded between 2000 ms and 4000 ms, around the 3000 ms default aim.
 */
const val minAttemptDuration = 2000L

const val beatsPerSecondLength = 16
const val defaultBeatsPerSecond = 2

// Default aim time, in milliseconds.
const val defaultAimTime = 3000

/**
 * Ninety-nine attempts.
 */
const val sessionAutoCloseAttempts = 99

// Name of the exported Excel file.
const val excelFileName = "day_times_tap.xlsx"

const val yourAnrConst = 2
