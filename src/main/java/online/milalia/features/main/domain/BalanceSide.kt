package online.milalia.features.main.domain

/** Which side has the higher count — red or blue. */
enum class BalanceSide { RED, NEUTRAL, BLUE }
