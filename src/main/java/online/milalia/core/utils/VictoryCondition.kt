/*
 * The three condition kinds that each Victory entry refers to.
 */
package online.milalia.core.utils

enum class VictoryCondition {
    SESSION, ROW, IN_N
}
