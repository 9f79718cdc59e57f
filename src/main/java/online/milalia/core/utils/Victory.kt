/*
 * Win rules, each pairing a required number of wins with the kind of condition they must meet; the
 * single-session rule has empty description text.
 */
package online.milalia.core.utils

enum class Victory(
    val victoryCount: Int,
    val victoryCondition: VictoryCondition,
    val taskDescription: String,
) {
    ONE_ONLY(1, VictoryCondition.SESSION, ""),
    TWO_IN_ROW(2, VictoryCondition.ROW, "two times in a row"),
    THREE_IN_ROW(3, VictoryCondition.ROW, "three times in a row"),
    TWO_IN_N(2, VictoryCondition.IN_N, "two times in N attempts"),
    THREE_IN_N(3, VictoryCondition.IN_N, "three times in N attempts"),
}
