package online.milalia.features.main.ui

/**
 * Parameters for drawing one marker shape.
 */
internal data class MarkerConfig(
    val tiltDeg: Float,          // наклон в градусах
    val rxFactor: Float,         // множитель ширины
    val ryFactor: Float,         // множитель высоты
    val startAtBottom: Boolean,  // старт снизу или сверху
    val doubleLoop: Boolean,     // двойная петля
)
