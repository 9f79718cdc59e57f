package online.milalia.features.main.ui

/**
 * Parameters for drawing one marker shape.
 */
private data class MarkerConfig(
    val tiltDeg: Float,
    val rxFactor: Float,
    val ryFactor: Float,
    val startAtBottom: Boolean,
    val doubleLoop: Boolean,
)
